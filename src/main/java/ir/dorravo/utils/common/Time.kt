/*
 * Holds a duration as an amount and a unit, with Long extensions that build one and helpers for
 * the current time.
 */
package ir.dorravo.utils.common

import java.util.concurrent.TimeUnit

/** A length of time. */
class Time(val time: Long, val timeUnit: TimeUnit) {
    fun toMillis(): Long = timeUnit.toMillis(time)

    /**
     * Equality and hashing go by milliseconds, so 2L.seconds() equals 2000L.millis().
     */
    override fun equals(other: Any?) = other is Time && other.toMillis() == toMillis()

    override fun hashCode() = toMillis().hashCode()

    override fun toString() = "${toMillis()} ms"
}

/** Marks a Time that travels in milliseconds. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Millis

fun Long.days() = Time(this, TimeUnit.DAYS)

fun Long.hours() = Time(this, TimeUnit.HOURS)

fun Long.seconds() = Time(this, TimeUnit.SECONDS)

fun Long.millis() = Time(this, TimeUnit.MILLISECONDS)

fun nowMillis(): Long = System.currentTimeMillis()

fun now(): Time = nowMillis().millis()
