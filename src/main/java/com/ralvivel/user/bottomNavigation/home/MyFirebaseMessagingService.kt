/*
 * Handles incoming Firebase Cloud Messaging messages by logging the payload, setting a
 * has_new_notification flag in the notification_prefs preferences, and showing a short toast on
 * the main thread.
 */
package com.ralvivel.user.bottomNavigation.home

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d("FCM_DEBUG", "onMessageReceived called")
        Log.d("FCM_DEBUG", "Data: ${message.data}")

        // commit writes synchronously on this worker thread, so the flag is stored before the
        // toast is queued.
        getSharedPreferences("notification_prefs", MODE_PRIVATE)
            .edit()
            .putBoolean("has_new_notification", true)
            .commit()

        // Messages arrive on a worker thread without a looper; a toast needs the main one.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                applicationContext,
                "FCM RECEIVED",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
