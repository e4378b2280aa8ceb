/*
 * Holds a message's text, timestamp, writer and a mutable discarded flag, and builds display
 * strings from them. formatDate turns the timestamp into relative "time ago" text from string and
 * plural resources. The writer's name and image are delegated to the private writer.
 */
package app.conversation

import android.content.Context
import android.text.Spanned
import android.widget.ImageView
import app.ext.formatByTimeAgo
import app.imagecache.ImageRequest
import app.resources.Plurals
import app.resources.Timetable

internal class Message2(
        val message:Spanned,
        val date:Long,
        private val writer:Writer,
        var isDiscarded: Boolean){

    fun formatDate(context: Context): String {
        // formatByTimeAgo picks the unit and passes its count to the matching lambda. Minute and
        // month use plain strings with no plural selection. Second, hour, day and year use
        // quantity strings, where timeAgo.toInt() chooses the plural form and timeAgo fills the
        // format argument.
        return  date.formatByTimeAgo(minuteUnit = {timeAgo->
            context.resources.getString(Timetable.b, timeAgo)
        }, monthUnit = {timeAgo->
            context.resources.getString(Timetable.a, timeAgo)}

        , secondUnit = { timeAgo->
            context.resources.getQuantityString(Plurals.b, timeAgo.toInt(), timeAgo)
        }, hourUnit = { timeAgo->
            context.resources.getQuantityString(Plurals.a, timeAgo.toInt(),timeAgo)
        }, yearUnit = { timeAgo->
            context.resources.getQuantityString(Plurals.d, timeAgo.toInt(),timeAgo)
        }, dayUnit = { timeAgo->
            context.resources.getQuantityString(Plurals.c, timeAgo.toInt(),timeAgo)
        })
    }

    fun getWriterName(context: Context):String{
        return writer.writerName(context)
    }

    fun loadWriterImage(into: ImageView,size:Int):ImageRequest{
        return writer.loadImage(into,size)
    }
}
