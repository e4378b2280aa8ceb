package ntp

/**
 * The NTP servers NtpClock asks, in order: Google's public time service (the host the signed
 * backend requests also take their time from, see app.sync.NtpTimeTask) and its numbered
 * servers as fallbacks.
 */
fun getHosts(): List<String> = listOf(
    "time.google.com",
    "time1.google.com",
    "time2.google.com",
    "time3.google.com",
    "time4.google.com"
)
