// Stand-in for com.google.firebase.Timestamp (Firebase): a point in time in seconds and nanoseconds.
package com.google.firebase

import java.util.Date

data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), Math.floorMod(date.time, 1000L).toInt() * 1_000_000)

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        compareValuesBy(this, other, { it.seconds }, { it.nanoseconds })

    companion object {
        fun now(): Timestamp = Timestamp(Date())
    }
}
