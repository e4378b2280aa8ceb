/*
 * Parses a nullable JSON object into an Attachment; absent input or any thrown Exception yields
 * null.
 */
package app.conversation

import json.JsonObjectWrapper

internal object AttachmentMapper : (JsonObjectWrapper?) -> Attachment? {
    override fun invoke(json: JsonObjectWrapper?): Attachment? {
        if (json == null) return null
        return try {
            json.parseAttachment()
        } catch (e: Exception) {
            null
        }
    }
}
