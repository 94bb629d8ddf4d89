/*
 * Wraps Firebase callable Cloud Functions for matchmaking, score submission, referrals,
 * withdrawals, online status and mint claims, all in the asia-south1 region. Each method puts its
 * arguments into a map keyed by the server's parameter names, calls the named function
 * asynchronously, and reports back only through the caller's callbacks. With no executor given,
 * the Tasks API runs these listeners on the main thread. Most failure handlers pass on the
 * exception message with a fallback string. applyReferral sends fixed text instead, claimSoloMint
 * passes no reason, and canClaimSoloMint turns any failure into false.
 */
package com.ralvivel.user.auth

import com.google.firebase.functions.FirebaseFunctions

object FirebaseFunctionsHelper {

    /**
     * Created once, when the object is first used. The region chooses which deployment's endpoints
     * every call through this field reaches.
     */
    private val functions = FirebaseFunctions
        .getInstance("asia-south1")

    fun findMatch(
        mode: String,
        entry: Int,
        onResult: (String, Boolean) -> Unit,
        onError: (String) -> Unit,
        gameType: String
    ) {
        val data = hashMapOf<String, Any>(
            "mode" to mode,
            "entryFee" to entry,
            "gameType" to gameType
        )

        functions
            .getHttpsCallable("findMatch")
            .call(data)
            .addOnSuccessListener {
                // The response must be a map that holds a string matchId for these casts to
                // succeed.
                val res = it.data as Map<*, *>
                // joined counts only when the server sends a boolean true. Null or any other value
                // becomes false, so the string "true" gives false.
                onResult(
                    res["matchId"] as String,
                    res["joined"] == true
                )
            }
            .addOnFailureListener {
                onError(it.message ?: "Match error")
            }
    }

    fun submitScore(
        matchId: String,
        score: Int,
        gameType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val data = hashMapOf<String, Any>(
            "matchId" to matchId,
            "score" to score,
            "gameType" to gameType
        )

        functions
            .getHttpsCallable("submitScore")
            .call(data)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it.message ?: "Submit failed") }
    }

    fun applyReferral(
        code: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val data = hashMapOf<String, Any>("code" to code)
        functions.getHttpsCallable("applyReferral")
            .call(data)
            .addOnSuccessListener { res ->
                val result = res.data as? Map<*, *>
                // An error field in an otherwise successful response takes priority over success.
                // success must be exactly boolean true, and a null or non-map response falls
                // through to the generic message.
                if (result?.get("error") != null) {
                    // Reaching this branch means result is non-null, so its error value is turned
                    // into text with toString.
                    onError(result["error"].toString())
                } else if (result?.get("success") == true) {
                    onSuccess()
                } else {
                    onError("Something went wrong")
                }
            }
            .addOnFailureListener {
                // Exceptions reach the caller only as this fixed text, without their own message.
                onError("Server error")
            }
    }

    fun requestWithdrawal(
        amount: Int,
        method: String,
        mintsRequired: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val functions = com.google.firebase.functions.FirebaseFunctions
            .getInstance("asia-south1")

        // mintsRequired goes to the server under the key mintAmount.
        val data = hashMapOf<String, Any>(
            "amount" to amount,
            "method" to method,
            "mintAmount" to mintsRequired
        )

        functions.getHttpsCallable("requestWithdrawal")
            .call(data)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it.message ?: "Server error") }
    }


    fun setOnline(isOnline: Boolean) {
        val data = hashMapOf("online" to isOnline)
        // No listeners are attached, so neither success nor failure is reported to the caller.
        functions.getHttpsCallable("setOnlineStatus").call(data)
    }

    fun cancelMatch(
        onDone: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Called with no payload, so this call sends nothing that names which match to cancel.
        functions
            .getHttpsCallable("cancelMatch")
            .call()
            .addOnSuccessListener { onDone() }
            .addOnFailureListener {
                // This handler uses the localized message, unlike the other failure handlers.
                onError(it.localizedMessage ?: "Cancel error")
            }
    }

    fun submitSoloScore(
        game: String,
        score: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val data = hashMapOf<String, Any>(
            "game" to game,
            "score" to score
        )

        functions.getHttpsCallable("submitSoloScore")
            .call(data)
            .addOnSuccessListener {
                onSuccess()
            }
            .addOnFailureListener {
                onError(it.message ?: "Unknown error")
            }
    }

    fun claimSoloMint(
        game: String,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        val data = hashMapOf<String, Any>("game" to game)

        // Looks up its own instance for the same region instead of using the shared field. onError
        // receives no reason.
        FirebaseFunctions.getInstance("asia-south1")
            .getHttpsCallable("claimSoloMint")
            .call(data)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError() }
    }

    fun claimMultiplayerMint(
        matchId: String,
        gameType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val data = hashMapOf<String, Any>(
            "matchId" to matchId,
            "gameType" to gameType
        )

        functions
            .getHttpsCallable("claimMultiplayerMint")
            .call(data)
            .addOnSuccessListener {
                onSuccess()
            }
            .addOnFailureListener {
                onError(it.message ?: "Claim failed")
            }
    }

    fun claimHourlyMint(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        functions.getHttpsCallable("claimHourlyMint")
            .call()
            .addOnSuccessListener {
                onSuccess()
            }
            .addOnFailureListener {
                onError(it.message ?: "Claim failed")
            }
    }

    fun canClaimSoloMint(onResult: (Boolean) -> Unit) {
        functions.getHttpsCallable("canClaimSoloMint")
            .call()
            .addOnSuccessListener {
                val data = it.data as Map<*, *>
                // A missing canClaim key or a non-boolean value gives false, as a failed call
                // does. Callers therefore cannot tell "not allowed" apart from an error.
                onResult(data["canClaim"] as? Boolean ?: false)
            }
            .addOnFailureListener {
                onResult(false)
            }
    }


}
