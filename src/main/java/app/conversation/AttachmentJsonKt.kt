/*
 * Converts between attachments and JSON. parseAttachment reads the required "name" and "path"
 * fields from a JSON object into an Attachment whose first argument is null. toJsonArray turns an
 * attachment array into a JSON array of filename/base64 objects. Parsing throws JSONException when
 * either field is null, while encoding quietly leaves out attachments it cannot encode.
 */
package app.conversation

import android.content.Context
import org.json.JSONException
import kotlin.reflect.KClass
import json.JsonArray
import json.JsonObjectWrapper

// Each value is read as a required field; only the listed types can be retrieved.
fun JsonObjectWrapper.parseAttachment(): Attachment {
    if (isNull("name")) {
        throw JSONException("No value found or null for name = " + "name")
    }
    // nameType is fixed to String::class, so the when only ever takes the String branch and reads
    // the field with getString.
    val nameType: KClass<*> = String::class
    val name: String = when (nameType) {
        Boolean::class -> getBoolean("name") as String
        Double::class -> getDouble("name") as String
        Int::class -> getInt("name") as String
        Long::class -> getLong("name") as String
        String::class -> getString("name") as String
        JsonArray::class -> getJsonArray("name") as String
        JsonObjectWrapper::class -> getJsonObject("name") as String
        else -> throw JSONException("Only can be retrieved Boolean,Double,Int,Long,String,JSONArray or JSONObject from a JSONObject")
    }

    if (isNull("path")) {
        throw JSONException("No value found or null for name = " + "path")
    }
    val pathType: KClass<*> = String::class
    // This uses the same fixed-type dispatch as name, but keeps the result typed as nullable
    // String.
    val path: String? = when (pathType) {
        Boolean::class -> getBoolean("path") as String?
        Double::class -> getDouble("path") as String?
        Int::class -> getInt("path") as String?
        Long::class -> getLong("path") as String?
        String::class -> getString("path")
        JsonArray::class -> getJsonArray("path") as String?
        JsonObjectWrapper::class -> getJsonObject("path") as String?
        else -> throw JSONException("Only can be retrieved Boolean,Double,Int,Long,String,JSONArray or JSONObject from a JSONObject")
    }

    return Attachment(null, name, path)
}

/**
 * A null receiver yields an empty array. Entries keep the source order, minus any that were
 * skipped.
 */
fun Array<Attachment>?.toJsonArray(context: Context): JsonArray {
    val array = JsonArray()
    this?.forEach { attachment ->
        attachment.encodeBase64(context)?.let { base64 ->
            try {
                val jsonObject = JsonObjectWrapper()
                jsonObject.put("filename", attachment.fileName())
                jsonObject.put("base64", base64)
                array.put(jsonObject)
            } catch (e: JSONException) {
            }
        }
    }

    return array
}
