/*
 * Builds a localized label for an upcoming office-hours window whose start and end are given in
 * Unix seconds. formatLabel returns null once the start has passed. Otherwise it converts both
 * times to local calendars and picks weekday, weekend or single-day wording from the period and
 * the start's day of week. It then fills a string resource with H:MM times, and single-day windows
 * are named today, tomorrow or by weekday.
 */
package app.state

import android.content.Context
import app.resources.R
import java.util.Calendar
import java.util.Locale

data class ClyNextOfficeHours(
    val period: String,
    val startUtc: Int,
    val endUtc: Int
) {
    /**
     * Seconds are compared with seconds, so a start equal to the current second still counts as
     * not started.
     */
    fun hasStarted(): Boolean = startUtc < System.currentTimeMillis() / 1000

    fun formatLabel(context: Context): String? {
        if (hasStarted()) return null

        val startCal = Calendar.getInstance().apply { timeInMillis = startUtc.toLong() * 1000 }
        val endCal = Calendar.getInstance().apply { timeInMillis = endUtc.toLong() * 1000 }

        val startDow = startCal[Calendar.DAY_OF_WEEK]
        // A period label holds only if the start day matches it; for example, "weekdays" starting
        // on a Saturday falls back to single-day wording.
        val label = when (period) {
            "weekdays" if startDow in Calendar.MONDAY..Calendar.FRIDAY -> "weekdays"
            "weekends" if startDow == Calendar.SATURDAY || startDow == Calendar.SUNDAY -> "weekends"
            else -> "a_day"
        }

        // Hour 9 and minute 5 give "9:05"; hours are not zero-padded.
        val startStr = String.format(
            Locale.ITALIAN, "%d:%02d",
            startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE]
        )
        val endStr = String.format(
            Locale.ITALIAN, "%d:%02d",
            endCal[Calendar.HOUR_OF_DAY], endCal[Calendar.MINUTE]
        )

        return when (label) {
            "weekdays" -> context.getString(R.string.office_hours_weekdays, startStr, endStr)
            "weekends" -> context.getString(R.string.office_hours_weekends, startStr, endStr)
            else -> {
                val now = Calendar.getInstance()
                if (startCal[Calendar.YEAR] == now[Calendar.YEAR] &&
                    startCal[Calendar.MONTH] == now[Calendar.MONTH] &&
                    startCal[Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH]
                ) {
                    context.getString(R.string.office_hours_today, startStr)
                } else {
                    // now becomes tomorrow
                    now.add(Calendar.DAY_OF_MONTH, 1)
                    // Once a day is added, the same field comparison detects a start falling
                    // tomorrow, even across a month or year end.
                    if (startCal[Calendar.YEAR] == now[Calendar.YEAR] &&
                        startCal[Calendar.MONTH] == now[Calendar.MONTH] &&
                        startCal[Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH]
                    ) {
                        context.getString(R.string.office_hours_tomorrow, startStr)
                    } else {
                        // Later days use a weekday resource that receives only the start time, not
                        // the end.
                        context.getString(when (startDow) {
                            Calendar.MONDAY -> R.string.office_hours_monday
                            Calendar.TUESDAY -> R.string.office_hours_tuesday
                            Calendar.WEDNESDAY -> R.string.office_hours_wednesday
                            Calendar.THURSDAY -> R.string.office_hours_thursday
                            Calendar.FRIDAY -> R.string.office_hours_friday
                            Calendar.SATURDAY -> R.string.office_hours_saturday
                            Calendar.SUNDAY -> R.string.office_hours_sunday
                            else -> R.string.office_hours_tomorrow
                        }, startStr)
                    }
                }
            }
        }
    }

    companion object
}
