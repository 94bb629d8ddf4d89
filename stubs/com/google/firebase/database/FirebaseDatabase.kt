// Stand-in for com.google.firebase.database (Firebase Realtime Database): FirebaseDatabase,
// DatabaseReference, ValueEventListener, DataSnapshot and DatabaseError. Only the server time offset is
// served: this device is the server, so .info/serverTimeOffset is 0; other paths report no value.
package com.google.firebase.database

import com.google.firebase.StandIns

class FirebaseDatabase private constructor() {

    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        private val instance = FirebaseDatabase()
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val path: String) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        val value: Any? = if (path.trim('/') == ".info/serverTimeOffset") 0L else null
        StandIns.post { listener.onDataChange(DataSnapshot(value)) }
        return listener
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(private val value: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = value as T?
}

class DatabaseError internal constructor()
