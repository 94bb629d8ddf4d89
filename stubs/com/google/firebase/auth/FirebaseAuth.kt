// Stand-in for com.google.firebase.auth (Firebase Auth): FirebaseAuth, FirebaseUser and AuthResult.
// There is no sign-in service here: signInWithDeviceAccount() signs in this device's account, named by the
// system properties standin.account.uid, standin.account.name and standin.account.email (defaults
// "local-user", "Local User" and "local-user@localhost"). The signed-in user is kept in the app's
// SharedPreferences ("firebase_auth_standin") until signOut(), so it survives restarts. Signing in runs the
// game server's sign-up trigger (GameServer.onSignIn: an app UID and a referral code for a new user).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.StandIns

class FirebaseUser internal constructor(val uid: String, val displayName: String?, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {

    private val prefs get() = StandIns.prefs("firebase_auth_standin")

    val currentUser: FirebaseUser?
        get() = prefs.getString("uid", null)?.let {
            FirebaseUser(it, prefs.getString("name", null), prefs.getString("email", null))
        }

    val uid: String? get() = currentUser?.uid

    fun signInWithDeviceAccount(): Task<AuthResult> = StandIns.now {
        prefs.edit()
            .putString("uid", System.getProperty("standin.account.uid", "local-user"))
            .putString("name", System.getProperty("standin.account.name", "Local User"))
            .putString("email", System.getProperty("standin.account.email", "local-user@localhost"))
            .commit()
        currentUser?.let { com.google.firebase.functions.GameServer.onSignIn(it.uid) }
        AuthResult(currentUser)
    }

    fun signOut() {
        prefs.edit().clear().commit()
    }

    companion object {
        private val instance = FirebaseAuth()
        fun getInstance(): FirebaseAuth = instance
    }
}
