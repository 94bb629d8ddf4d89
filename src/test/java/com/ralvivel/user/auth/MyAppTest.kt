/*
 * Checks MyApp's process-level behaviour: the SDKs set up when the Application is created, and the
 * online status written to the signed-in user's document as the process enters and leaves the
 * foreground. startProcess sets up the androidx.startup provider and puts the process-wide
 * lifecycle registry at CREATED. process then feeds lifecycle events into that registry and idles
 * so the resulting Firestore writes land. read() also idles before it takes the task's result.
 */
package com.ralvivel.user.auth

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.pawns.sdk.common.sdk.Pawns
import com.pubscale.sdkone.offerwall.OfferWall
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyAppTest {
    private val users get() = FirebaseFirestore.getInstance().collection("users")

    /**
     * The cast lets the tests set the state and push events directly on the process-wide registry.
     */
    private val registry get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /**
     * The host's part: androidx.startup's provider, as a new process starts (created, in the background).
     * ProcessLifecycleOwner and androidx.startup are one per JVM, wired to the first test's Application and
     * left where earlier tests put them, so the registry is then moved directly, as its activity counting would.
     */
    private fun startProcess() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ralvivel.user.androidx-startup")
        // Resetting to CREATED makes each test's ON_START a real transition, whatever state an
        // earlier test left the registry in.
        registry.currentState = Lifecycle.State.CREATED
        idle()
    }

    private fun process(event: Lifecycle.Event) {
        registry.handleLifecycleEvent(event)
        idle()
    }

    private fun read(uid: String) = users.document(uid).get().also { idle() }.result

    @Test
    fun startSetsUpSdksAndMarksUserOnlineThenOffline() {
        val app = RuntimeEnvironment.getApplication() as MyApp
        // With nobody signed in, cpxResearch's userId is "guest" and the offer wall's uniqueId is
        // empty.
        assertEquals("guest", app.cpxResearch.configuration.userId)
        assertEquals("", OfferWall.config!!.uniqueId)
        assertNotNull(Pawns.getInstance().serviceConfig)

        startProcess()
        // Sign-in happens after startProcess but before ON_START, so the start write finds a
        // current user.
        val uid = signIn()
        process(Lifecycle.Event.ON_START)
        val online = read(uid)
        assertEquals(true, online.getBoolean("online"))
        val seen = online.getTimestamp("lastSeen")!!

        Thread.sleep(5)
        process(Lifecycle.Event.ON_STOP)
        val offline = read(uid)
        assertEquals(false, offline.getBoolean("online"))
        // lastSeen moves forward on stop, and by this point a referralCode has also been written
        // to the user document.
        assertTrue(offline.getTimestamp("lastSeen")!! > seen)
        assertNotNull(offline.getString("referralCode"))
    }

    @Test
    fun signedOutProcessWritesNothing() {
        startProcess()
        process(Lifecycle.Event.ON_START)
        process(Lifecycle.Event.ON_STOP)
        // Without a signed-in user, neither the start event nor the stop event creates any users
        // document.
        assertTrue(users.get().also { idle() }.result.isEmpty)
    }
}
