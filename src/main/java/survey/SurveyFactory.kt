/*
 * Builds a Survey by passing all ten arguments, in order, straight to its constructor;
 * parseWithDefaults uses it as the factory.
 */
package survey

object SurveyFactory: Function10<Int, String, Int, Boolean, Int, String, String, Int, Int, Array<SurveyChoice>?, Survey> {
    override fun invoke(surveyId: Int, thankYouText: String, step: Int, seen: Boolean, type: Int, title: String, subtitle: String, limitFrom: Int, limitTo: Int, surveyChoices: Array<SurveyChoice>?): Survey = Survey(surveyId, thankYouText, step, seen, type, title, subtitle, limitFrom, limitTo, surveyChoices)
}
