package survey

/**
 * One answer a survey question offers, as SurveyParser reads it: its id and its text.
 */
class SurveyChoice(val id: Int, val value: String)
