// Stand-in plumbing shared by the Firebase stand-ins (no counterpart in the real SDKs):
// the current Application, state kept per Application, and results delivered on the main thread.
package com.google.firebase

import android.app.ActivityThread
import android.app.Application
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

internal object StandIns {
    private var owner: Application? = null
    private val state = HashMap<String, Any>()

    val app: Application get() = ActivityThread.currentApplication()

    /** In-memory state made for the current Application: a new Application (a new test) starts clean. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> perApp(key: String, make: () -> T): T {
        val now = ActivityThread.currentApplication()
        if (now !== owner) { owner = now; state.clear() }
        return state.getOrPut(key, make) as T
    }

    fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, 0)

    fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    /** Runs [block] on the main thread after the caller returns; its result or exception completes the task. */
    fun <T> later(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        post {
            try { source.setResult(block()) } catch (e: Exception) { source.setException(e) }
        }
        return source.task
    }

    /** Runs [block] now; its outcome reaches the task's listeners later, on the main thread. */
    fun <T> now(block: () -> T?): Task<T> {
        val outcome = runCatching(block)
        return later { outcome.getOrThrow() }
    }
}
