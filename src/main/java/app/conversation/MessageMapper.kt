/*
 * Function object wrapping parseMessage so message lists can be mapped with it.
 */
package app.conversation

import json.JsonObjectWrapper

internal object MessageMapper : (JsonObjectWrapper) -> Message {
    override fun invoke(json: JsonObjectWrapper): Message = json.parseMessage()
}
