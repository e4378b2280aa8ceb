package survey

/**
 * A survey and its current question as SurveyParser reads them; SurveyFactory makes it, its
 * arguments in the parser's order.
 */
class Survey(val surveyId: Int, val thankYouText: String, val step: Int, val seen: Boolean, val type: Int, val title: String,
             val subtitle: String, val limitFrom: Int, val limitTo: Int, val choices: Array<SurveyChoice>?)
