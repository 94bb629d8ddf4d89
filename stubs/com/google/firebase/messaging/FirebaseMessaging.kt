// Stand-in for com.google.firebase.messaging (Firebase Cloud Messaging): FirebaseMessaging (the token, made
// once for this install and kept in the app's SharedPreferences "firebase_messaging_standin"),
// FirebaseMessagingService (the Service whose onMessageReceived a message is handed to) and RemoteMessage.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.StandIns
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = StandIns.now {
            val prefs = StandIns.prefs("firebase_messaging_standin")
            prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("token", it).commit()
            }
        }

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance(): FirebaseMessaging = instance
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
