/*
 * Checks that MyFirebaseMessagingService, on receiving a data message, sets has_new_notification
 * in the notification_prefs SharedPreferences and shows a toast. The service is created through
 * Robolectric and onMessageReceived is called directly. It is called once on the test thread and
 * once on a separate thread that is joined before the checks.
 */
package com.ralvivel.user.bottomNavigation.home

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.ralvivel.user.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Test
    fun messageSetsNewNotificationFlagAndShowsToast() {
        // The RemoteMessage is built from a plain data map holding only a title.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("title" to "Hello")))
        idle()

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("has_new_notification", false))
        assertEquals("FCM RECEIVED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun messageOnAWorkerThreadShowsToastWithoutThrowing() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        var failure: Throwable? = null
        // Any throwable from the worker thread is captured and asserted null, because an exception
        // on another thread would not fail the test by itself.
        Thread { try { service.onMessageReceived(RemoteMessage(mapOf("title" to "Hello"))) } catch (e: Throwable) { failure = e } }
            .apply { start(); join() }
        // idle() runs whatever the service posted to the main looper, so the toast is recorded
        // before it is read.
        idle()
        assertEquals(null, failure)
        assertEquals("FCM RECEIVED", ShadowToast.getTextOfLatestToast())
    }
}
