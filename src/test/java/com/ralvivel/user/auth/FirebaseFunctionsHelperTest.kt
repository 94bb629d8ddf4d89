/*
 * Exercises FirebaseFunctionsHelper against Firestore under Robolectric. Each test makes a helper
 * call, runs the main looper with idle() so queued task results are delivered, then reads the
 * users collection back to check what the call wrote. The referral test seeds an owner document
 * with a code, applies it and checks both sides: the owner's referredFriends subcollection and the
 * new user's balance fields and wallet_history. The failure test depends on call order, because
 * the first applyReferral runs before signIn and the second after it.
 */
package com.ralvivel.user.auth

import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseFunctionsHelperTest {
    /**
     * A getter, so each use asks FirebaseFirestore.getInstance() for the collection again instead
     * of keeping a reference taken at construction.
     */
    private val users get() = FirebaseFirestore.getInstance().collection("users")

    private fun friendsOfOwner(): List<String> {
        val task = users.document("owner").collection("referredFriends").get()
        // The get task finishes only when idle() runs the queued work, so result is read after it.
        idle()
        return task.result.documents.map { it.id }
    }

    @Test
    fun validReferralCodeSucceedsOwnerGainsFriendAndNewUserTenMints() {
        val uid = signIn()
        users.document("owner").set(mapOf("referralCode" to "OWN123"))
        idle()
        // The owner starts with no referred friends, so the later list of exactly [uid] proves
        // that the referral added one entry.
        assertEquals(emptyList<String>(), friendsOfOwner())

        var success = false
        // The failure callback throws, so any error message reported here fails the test.
        FirebaseFunctionsHelper.applyReferral("OWN123", { success = true }, { throw AssertionError(it) })
        idle()
        assertTrue(success)
        assertEquals(listOf(uid), friendsOfOwner())

        // The new user's sign-up bonus: 10 mints, in the wallet history too.
        val me = users.document(uid).get().also { idle() }.result
        // All three counters must read 10, so the bonus has to be written to each of them, not
        // only to balance.
        assertEquals(listOf(10L, 10L, 10L), listOf("balance", "todayEarning", "monthlyEarning").map { me.getLong(it) })
        val history = users.document(uid).collection("wallet_history").get().also { idle() }.result.documents
        assertEquals(listOf("credit" to 10L), history.map { it.getString("type") to it.getLong("amount") })
    }

    @Test
    fun unknownCodeGivesServerMessageAndFailedCallGivesServerError() {
        val errors = ArrayList<String>()
        // Nobody signed in: the call itself fails.
        FirebaseFunctionsHelper.applyReferral("NOPE99", { throw AssertionError() }, { errors += it })
        idle()
        signIn()
        FirebaseFunctionsHelper.applyReferral("NOPE99", { throw AssertionError() }, { errors += it })
        idle()
        // Order matters: the signed-out call reports its generic error first, and the signed-in
        // call with an unknown code reports the server's own message second.
        assertEquals(listOf("Server error", "Invalid referral code"), errors)
    }

    @Test
    fun setOnlineSetsUsersOnline() {
        val uid = signIn()
        fun online(): Any? {
            val task = users.document(uid).get()
            idle()
            return task.result.get("online")
        }
        FirebaseFunctionsHelper.setOnline(true)
        idle()
        assertEquals(true, online())
        FirebaseFunctionsHelper.setOnline(false)
        idle()
        assertEquals(false, online())
    }
}
