// Stand-in for com.google.firebase.firestore.FieldValue, SetOptions, ListenerRegistration and EventListener
// (Cloud Firestore).
package com.google.firebase.firestore

sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val n: Long) : FieldValue()

    companion object {
        /** The time of the write. */
        fun serverTimestamp(): FieldValue = ServerTimestamp
        /** Added to the number stored there, or n where there is none. */
        fun increment(n: Long): FieldValue = Increment(n)
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        fun merge() = SetOptions(true)
    }
}

fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: Exception?)
}
