/*
 * Holds one conversation's id, its latest message and an unread flag. Both of the latter have
 * private setters and change only through updateLastMessage. A secondary constructor assembles the
 * Message2 from separate fields, and image loading is passed on to the last message's writer.
 */
package app.conversation

import android.text.Spanned
import android.widget.ImageView
import app.imagecache.ImageRequest

internal class Conversation(val conversationId:Long,
                            lastMessage: Message2,
                            unread:Boolean = true){

    var unread: Boolean = unread
        private set

    var lastMessage: Message2 = lastMessage
        private set

                            constructor(id:Long,lastMessageAbstract:Spanned,lastMessageDate:Long,
                                        lastMessageDiscarded:Boolean,writer:Writer,unread:Boolean):this(
            id,
            Message2(lastMessageAbstract,lastMessageDate,writer,lastMessageDiscarded),
            unread)
  fun loadLastMessageImage(into: ImageView,size:Int): ImageRequest {
     return lastMessage.loadWriterImage(into,size)
   }

    fun updateLastMessage(message:Message3){
        // Replacing the message also sets unread to true, whatever it was before.
        lastMessage = message.asMessage()
        unread = true
    }

}
