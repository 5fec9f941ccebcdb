// Stand-in for the `krono` date-time library, which no registry serves: only the members this project
// calls, with the work handed on to kotlinx-datetime.
package krono

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import krono.internal.InstantImpl

/** A moment in time, counted in milliseconds since the epoch. */
interface Instant {
    val epochMillis: Long

    /** The date and time of this moment in the zone named [zoneId], such as "UTC". */
    fun atZone(zoneId: String): LocalDateTime =
        kotlinx.datetime.Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.of(zoneId))

    /** The date and time of this moment in the system's time zone. */
    fun atSystemZone(): LocalDateTime =
        kotlinx.datetime.Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.currentSystemDefault())
}

fun Instant(epochMillis: Long): Instant = InstantImpl(epochMillis)
