package app.state

import json.JsonObjectWrapper
import org.json.JSONException

/**
 * Throws when no CastMode has this code; parseAppState catches that and returns null for the whole
 * state.
 */
fun Int.toClyFormCast(): CastMode = CastMode.values().first { it.code == this }

/** Reads an app state from this JSON object, or returns null if it can't be parsed. */
fun JsonObjectWrapper.parseAppState(): AppState? = try {
    if (isNull("id")) throw JSONException("No value found or null for name = id")
    val id = getString("id") as String

    val displayableName: String? =
        if (isNull("state_displayable_name")) null else getString("state_displayable_name")

    val description: String? =
        if (isNull("description")) null else getString("description")

    // "cast" may come as any number or as a numeric string
    val cast: Int? = if (isNull("cast")) null else when (val value = opt("cast")) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    // A missing cast falls back to code 0, and a missing description to an empty string.
    AppState(
        id = id,
        displayableName = displayableName,
        description = description ?: "",
        castMode = (cast ?: 0).toClyFormCast()
    )
} catch (e: Exception) {
    null
}
