package telriren.utils

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** The step a date-time dialog shows. */
enum class Picking { Date, Time }

/** Turns a format such as "YYYY-MM-DD hh:mm a" into the brace pattern "{YYYY}-{MM}-{DD} {hh}:{mm} {ampm}". */
fun String.replaceHolders(): String = replace("YYYY", "{YYYY}")
    .replace("MM", "{MM}")
    .replace("DD", "{DD}")
    .replace("hh", "{hh}")
    .replace("mm", "{mm}")
    .replace("a", "{ampm}")

fun String.requiresDate(): Boolean = contains("{YYYY}") || contains("{MM}") || contains("{DD}")

fun String.requiresTime(): Boolean = contains("{hh}") || contains("{mm}")

/** Formats the day of [date] (millis, read in UTC) with [hour] and [min] by this brace pattern. */
fun String.format(date: Long?, hour: Int?, min: Int?): String = telriren.format(this, date, hour, min)

/** The epoch millis at which the system zone's clock shows the date and time that the pickers' [millis] show in UTC. */
fun fromPickerMillis(millis: Long): Long =
    Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
