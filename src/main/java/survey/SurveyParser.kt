/*
 * Turns a JSON object holding optional "survey" and "question" objects plus "seen_at" into a
 * Survey, through a caller-supplied ten-argument factory or SurveyFactory. Required fields go
 * through requireInt and requireString, which throw JSONException; parseSurvey catches that and
 * returns null, while optional fields fall back to defaults.
 */
package survey

import org.json.JSONException
import org.json.JSONObject

fun JSONObject?.parse(factory: Function10<Int, String, Int, Boolean, Int, String, String, Int, Int, Array<SurveyChoice>?, Survey>): Survey? = parseSurvey(this, factory)
fun JSONObject?.parseWithDefaults(): Survey? = parseSurvey(this, SurveyFactory)

private fun parseSurvey(json: JSONObject?, factory: Function10<Int, String, Int, Boolean, Int, String, String, Int, Int,
Array<SurveyChoice>?, Survey>): Survey? {
    if (json == null) return null
    return try {
        val survey = json.optObjectOrNull("survey")
        // With no "survey" object, the id becomes 0 and the thank-you text empty rather than
        // failing.
        val (surveyId, thankYouText) = survey?.let {
            it.requireInt("survey_id") to it.requireString("thankyou_text")
        } ?: (0 to "")
        val seenAt = json.optLongOrNull("seen_at") ?: -1L
        // A missing, null or unparsable seen_at, or a literal -1, all count as not seen.
        val seen = seenAt != -1L
        val question = json.optObjectOrNull("question")
        question?.let {
            val step = it.optIntOrNull("step") ?: 0
            // The type is clamped to the range -1..7
            val type = it.requireInt("type").let { value ->
                when {
                    value < 0 -> -1
                    value > 7 -> 7
                    else -> value
                }
            }
            val title = it.requireString("title")
            val subtitle = it.requireString("subtitle")
            val limitFrom = it.optIntOrNull("limit_from") ?: -1
            val limitTo = it.optIntOrNull("limit_to") ?: -1
            // An absent "choices" yields null, while an empty array yields an empty array; the
            // lazy sequence throws for a null element only when toList runs, which is still inside
            // the try.
            val choices = it.optJSONArray("choices")?.let { array ->
                if (array.length() == 0) {
                    emptySequence<JSONObject>()
                } else {
                    (0 until array.length()).asSequence().map { index ->
                        if (array.isNull(index)) throw JSONException("No value found or null at index = $index")
                        array.getJSONObject(index)
                    }
                }
            }?.map { choice -> choice.parseSurveyChoice() }?.toList()?.toTypedArray()
            factory(surveyId, thankYouText, step, seen, type, title, subtitle, limitFrom, limitTo, choices)
        } ?: factory(surveyId, thankYouText, Int.MAX_VALUE, seen, -1, "", "", -1, -1, null)
    } catch (exception: JSONException) {
        null
    }

}

fun JSONObject.parseSurveyChoice(): SurveyChoice = SurveyChoice(requireInt("survey_choice_id"), requireString("value"))

private fun JSONObject.requireInt(name: String): Int {
    if (isNull(name)) throw JSONException("No value found or null for name = $name")
    return getInt(name)
}

private fun JSONObject.requireString(name: String): String {
    if (isNull(name)) throw JSONException("No value found or null for name = $name")
    return getString(name)
}

private fun JSONObject.optIntOrNull(name: String): Int? {
    if (isNull(name)) return null
    // Numbers are truncated, so 3.9 becomes 3; the string "12" parses to 12, while "abc" yields
    // null.
    return when (val value = opt(name)) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}

private fun JSONObject.optLongOrNull(name: String): Long? {
    if (isNull(name)) return null
    return when (val value = opt(name)) {
        is Long -> value
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }
}

/**
 * A value that is present but not an object also yields null, through optJSONObject.
 */
private fun JSONObject.optObjectOrNull(name: String): JSONObject? = if (isNull(name)) null else optJSONObject(name)
