/*
 * Estimates server time by adding the clock offset that Firebase Realtime Database reports to the
 * device clock.
 */
package com.ralvivel.user.bottomNavigation.wallet

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

object ServerTimeProvider {
    /**
     * Stays at zero until the first offset arrives, so earlier reads return plain device time.
     */
    private var offset: Long = 0L

    /**
     * Each call attaches another listener, and the offset keeps updating while the listeners stay
     * attached.
     */
    fun startListening() {
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing value resets the offset to zero.
                    offset = snapshot.getValue(Long::class.java) ?: 0L
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    fun getServerTimeMillis(): Long {
        return System.currentTimeMillis() + offset
    }
}
