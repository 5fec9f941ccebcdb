// Part of the stand-in for the `krono` date-time library (see krono/Instant.kt).
package krono

/**
 * Formats a date and time by a pattern of brace tokens: {YYYY}, {MM}, {DD}, {hh}, {mm} and {ampm}.
 * With {ampm} in the pattern the hour is on the 12-hour clock, else on the 24-hour clock.
 */
class PureDateTimeFormatter(private val pattern: String) {
    fun formatDateTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, @Suppress("UNUSED_PARAMETER") second: Int): String {
        val twelveHour = pattern.contains("{ampm}")
        val shownHour = if (twelveHour) (hour % 12).let { if (it == 0) 12 else it } else hour
        return pattern
            .replace("{YYYY}", year.toString().padStart(4, '0'))
            .replace("{MM}", month.pad())
            .replace("{DD}", day.pad())
            .replace("{hh}", shownHour.pad())
            .replace("{mm}", minute.pad())
            .replace("{ampm}", if (hour < 12) "AM" else "PM")
    }

    private fun Int.pad() = toString().padStart(2, '0')
}
