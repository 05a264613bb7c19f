/*
 * Gives the current New York date and the wait until the next New York time of day, so schedules
 * follow that zone whatever the device zone is.
 */
package com.talbelix.tjpz.domain

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NewYorkClock {
    private val NY = TimeZone.getTimeZone("America/New_York")

    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = NY }
        .format(Date())

    fun delayToNext(hour: Int, minute: Int, nowMs: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance(NY, Locale.US)
        cal.timeInMillis = nowMs
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // A target equal to or before now moves to tomorrow; at 09:30 asking for 09:00 gives about
        // 23.5 hours.
        if (cal.timeInMillis <= nowMs) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis - nowMs
    }
}
