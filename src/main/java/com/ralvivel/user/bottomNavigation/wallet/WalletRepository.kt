/*
 * Holds a shared Firestore handle and a helper that turns a Firestore Timestamp into a day key and
 * a month key.
 */
package com.ralvivel.user.bottomNavigation.wallet

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

import java.text.SimpleDateFormat
import java.util.Locale

    object WalletRepository {

        private val firestore = FirebaseFirestore.getInstance()


        /** Convert Firestore Timestamp → (serverDateKey, monthKey) pair */
        private fun getServerKeys(ts: Timestamp): Pair<String, String> {
            val date = ts.toDate()
            // Both keys are formatted in the device's default time zone and locale, so one
            // timestamp can map to different days on different devices.
            val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
            val monthKey = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(date)
            return dateKey to monthKey
        }
}
