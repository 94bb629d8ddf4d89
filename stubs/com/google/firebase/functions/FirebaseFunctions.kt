// Stand-in for com.google.firebase.functions (Cloud Functions for Firebase): FirebaseFunctions,
// HttpsCallableReference and HttpsCallableResult. The callables run here, in GameServer.kt, against the
// Firestore stand-in as the signed-in user; an unknown name or a refused call fails the task with a message.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.StandIns
import com.google.firebase.auth.FirebaseAuth

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()
        /** Every region reaches the same local server. */
        fun getInstance(region: String): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> {
        val uid = FirebaseAuth.getInstance().uid
        return StandIns.later {
            HttpsCallableResult(GameServer.call(name, uid ?: throw Exception("UNAUTHENTICATED"), data as? Map<*, *> ?: emptyMap<String, Any>()))
        }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
