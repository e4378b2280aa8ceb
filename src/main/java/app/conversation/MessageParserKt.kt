/*
 * Builds Message objects from JSON. parseMessage reads each field with a fallback default when it
 * is absent, keeps only the attachments AttachmentMapper can parse, and passes everything to
 * MessageImpl. parseMessagesList applies parseMessage through MessageMapper to every entry of the
 * messages array.
 */
package app.conversation

import android.annotation.SuppressLint
import org.json.JSONException
import json.JsonObjectWrapper
import app.ext.toArrayList
import wm.fromHtml
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

@SuppressLint("ConstantLocale")
val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
val dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG)

fun JsonObjectWrapper.parseMessage(): Message {

    val userId = optValue<Long>("user_id") ?: 0L
    val accountId = optValue<Long>("account_id") ?: 0L
    val accountName = optValue<JsonObjectWrapper>("account")?.optValue<String>("name")
    val id = optValue<Long>("conversation_message_id") ?: 0L
    // A missing conversation id defaults to -1, unlike the other ids, which default to 0.
    val conversationId = optValue<Long>("conversation_id") ?: -1L
    val content = optValue<String>("content") ?: ""
    // Null or unparseable attachment entries are dropped rather than failing the whole message.
    val attachments = optJSONArray("attachments")?.let { a ->
        (0 until a.length())
            .map { i -> if (a.isNull(i)) null else a.optJSONObject(i) }
            .map(AttachmentMapper)
            .filterNotNull()
            .toTypedArray()
    } ?: arrayOf()
    val preview = fromHtml(optValue<String>("abstract") ?: "")
    val date = optValue<Long>("sent_date") ?: 0L
    val seen = optValue<Long>("seen_date") ?: 0L
    // Any nonzero rich_mail counts as true, whereas discarded needs exactly 1: a value of 2
    // enables rich mail but does not mark the message discarded.
    val hasRichMail = (optValue<Int>("rich_mail") ?: 0) != 0
    val richMailLink = if (hasRichMail) optValue<String>("rich_mail_link") else null
    val discarded = (optValue<Int>("discarded") ?: 0) == 1

    return Message.MessageBuilder.MessageImpl(
        userId,
        accountId,
        accountName,
        id,
        conversationId,
        content,
        attachments,
        preview,
        date,
        seen,
        richMailLink,
        discarded
    )
}

fun JsonObjectWrapper.parseMessagesList(): ArrayList<Message> {
    val messages = optJSONArray("messages")

    // A null entry throws JSONException and aborts the whole list; a missing messages array yields
    // an empty list.
    return messages?.let {
        (0 until it.length())
            .map { i -> if (it.isNull(i)) throw JSONException("No value found or null at index = $i") else it.getJSONObject(i) }
            .filterNotNull()
            .map(MessageMapper)
            .toList()
            .toArrayList()
    } ?: arrayListOf()
}
