// Part of the stand-in for the `krono` date-time library (see krono/Instant.kt).
package krono.internal

import krono.Instant

class InstantImpl(override val epochMillis: Long) : Instant
