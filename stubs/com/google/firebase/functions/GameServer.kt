// Stand-in for the app's deployed Cloud Functions (the game's server, reached through FirebaseFunctions):
// each callable does the least that lets the app's screens show its effect, on the Firestore stand-in.
// Data it keeps: matches/{id} (player1Id, player2Id, gameType, mode, entryFee, status waiting/playing/
// completed/cancelled, createdAt, score1, score2, winnerId, mintClaimed); users/{uid} (balance, todayEarning,
// monthlyEarning, withdrawableBalance, lastSoloClaimDate, lastHourlyClaim, referralCode, referredBy,
// referralEarnings, online); users/{uid}/wallet_history (type credit/debit, amount, title, timestamp);
// users/{uid}/withdrawals (amount, method, mintAmount, status, createdAt in ms, month, voucherCode);
// users/{uid}/solo_scores (game, score, createdAt); users/{owner}/referredFriends/{uid} (appUid, joinedAt).
package com.google.firebase.functions

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object GameServer {
    private const val HOUR = 3_600_000L
    private const val REFERRAL_BONUS = 10L
    private val ok = mapOf("success" to true)
    private val firestore get() = FirebaseFirestore.getInstance()
    private val db get() = firestore.db

    /**
     * Every failure here is a plain exception carrying only a message (check throws
     * IllegalStateException), so the task fails with that exception; a real callable fails its
     * task with a FirebaseFunctionsException that carries an error code, such as NOT_FOUND for an
     * unknown function name.
     */
    fun call(name: String, uid: String, data: Map<*, *>): Any = when (name) {
        "findMatch" -> findMatch(uid, data)
        "cancelMatch" -> cancelMatch(uid)
        "submitScore" -> submitScore(uid, data)
        "submitSoloScore" -> {
            db.write("users/$uid/solo_scores/${db.autoId()}", mapOf("game" to data["game"],
                "score" to num(data, "score"), "createdAt" to FieldValue.serverTimestamp()), merge = false)
            ok
        }
        "canClaimSoloMint" -> mapOf("canClaim" to (user(uid)["lastSoloClaimDate"] != today()))
        "claimSoloMint" -> {
            check(user(uid)["lastSoloClaimDate"] != today()) { "Solo mint already claimed today" }
            credit(uid, "Solo game reward", "lastSoloClaimDate" to today())
        }
        "claimMultiplayerMint" -> claimMultiplayerMint(uid, data)
        "claimHourlyMint" -> {
            val last = user(uid)["lastHourlyClaim"] as? Timestamp
            check(last == null || System.currentTimeMillis() - last.toDate().time >= HOUR) { "Hourly mint not ready yet" }
            credit(uid, "Hourly bonus", "lastHourlyClaim" to FieldValue.serverTimestamp())
        }
        "requestWithdrawal" -> requestWithdrawal(uid, data)
        "applyReferral" -> applyReferral(uid, data)
        "setOnlineStatus" -> { db.write("users/$uid", mapOf("online" to (data["online"] == true))); ok }
        else -> throw Exception("NOT_FOUND: no function named $name")
    }

    /** The server's sign-up trigger: a new user gets an app UID and a referral code once. */
    fun onSignIn(uid: String) {
        if (user(uid)["referralCode"] != null) return
        val random = java.util.Random()
        db.write("users/$uid", mapOf("appUid" to (10_000_000 + random.nextInt(90_000_000)).toString(),
            "referralCode" to (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")))
    }

    private fun findMatch(uid: String, data: Map<*, *>): Map<String, Any> {
        val waiting = firestore.collection("matches").whereEqualTo("status", "waiting")
            .whereEqualTo("gameType", data["gameType"]).whereEqualTo("mode", data["mode"])
            .orderBy("createdAt", Query.Direction.ASCENDING)
        val open = db.query(waiting).firstOrNull { it.second["player1Id"] != uid }
        if (open != null) {
            db.write("matches/${open.first}", mapOf("player2Id" to uid, "status" to "playing"))
            return mapOf("matchId" to open.first, "joined" to true)
        }
        val id = db.autoId()
        db.write("matches/$id", mapOf("player1Id" to uid, "gameType" to data["gameType"], "mode" to data["mode"],
            "entryFee" to data["entryFee"], "status" to "waiting", "createdAt" to FieldValue.serverTimestamp()), merge = false)
        return mapOf("matchId" to id, "joined" to false)
    }

    private fun cancelMatch(uid: String): Any {
        val mine = firestore.collection("matches").whereEqualTo("player1Id", uid).whereEqualTo("status", "waiting")
        for ((id, _) in db.query(mine)) db.write("matches/$id", mapOf("status" to "cancelled"))
        return ok
    }

    private fun submitScore(uid: String, data: Map<*, *>): Any {
        val path = "matches/${data["matchId"]}"
        val match = db.read(path) ?: throw Exception("Match not found")
        val seat = when (uid) {
            match["player1Id"] -> "score1"
            match["player2Id"] -> "score2"
            else -> throw Exception("You are not a player in this match")
        }
        check(match[seat] == null) { "Score already submitted" }
        val update = hashMapOf<String, Any?>(seat to num(data, "score"))
        val s1 = ((update["score1"] ?: match["score1"]) as Number?)?.toLong()
        val s2 = ((update["score2"] ?: match["score2"]) as Number?)?.toLong()
        if (s1 != null && s2 != null) {
            update["winnerId"] = if (s1 > s2) match["player1Id"] else if (s2 > s1) match["player2Id"] else "draw"
            update["status"] = "completed"
        }
        db.write(path, update)
        return ok
    }

    private fun claimMultiplayerMint(uid: String, data: Map<*, *>): Any {
        val path = "matches/${data["matchId"]}"
        val match = db.read(path) ?: throw Exception("Match not found")
        check(match["status"] == "completed" && match["winnerId"] == uid) { "Only the winner can claim" }
        check(match["mintClaimed"] != true) { "Mint already claimed" }
        db.write(path, mapOf("mintClaimed" to true))
        return credit(uid, "Multiplayer win")
    }

    private fun requestWithdrawal(uid: String, data: Map<*, *>): Any {
        val amount = num(data, "amount")
        val mints = num(data, "mintAmount")
        check(amount > 0 && mints > 0) { "Invalid amount" }
        check(((user(uid)["withdrawableBalance"] as? Number)?.toDouble() ?: 0.0) >= mints) { "Insufficient balance" }
        db.write("users/$uid", mapOf("withdrawableBalance" to FieldValue.increment(-mints)))
        val now = System.currentTimeMillis()
        val month = db.read("app_config/month")?.get("currentMonth") ?: SimpleDateFormat("yyyy-MM", Locale.US).format(Date(now))
        db.write("users/$uid/withdrawals/${db.autoId()}", mapOf("amount" to amount, "method" to data["method"],
            "mintAmount" to mints, "status" to "pending", "createdAt" to now, "month" to month, "voucherCode" to null), merge = false)
        history(uid, "debit", -mints, "Redeemed \u20b9$amount (${data["method"]})")
        return ok
    }

    private fun applyReferral(uid: String, data: Map<*, *>): Any {
        val code = data["code"] as? String ?: ""
        val owner = if (code.isBlank()) null
            else db.query(firestore.collection("users").whereEqualTo("referralCode", code).limit(1)).firstOrNull()
        val me = user(uid)
        val error = when {
            owner == null -> "Invalid referral code"
            owner.first == uid -> "You cannot use your own referral code"
            me["referredBy"] != null -> "Referral already applied"
            else -> null
        }
        if (error != null || owner == null) return mapOf("error" to error)
        credit(uid, "Referral bonus", "referredBy" to owner.first, amount = REFERRAL_BONUS)
        db.write("users/${owner.first}/referredFriends/$uid",
            mapOf("appUid" to (me["appUid"] ?: uid), "joinedAt" to FieldValue.serverTimestamp()), merge = false)
        db.write("users/${owner.first}", mapOf("referralEarnings" to FieldValue.increment(REFERRAL_BONUS)))
        return ok
    }

    /** Mints (one unless told) into users/{uid} (balance, todayEarning, monthlyEarning) and a wallet_history credit. */
    private fun credit(uid: String, title: String, vararg extra: Pair<String, Any>, amount: Long = 1): Any {
        val mints = FieldValue.increment(amount)
        db.write("users/$uid", mapOf("balance" to mints, "todayEarning" to mints, "monthlyEarning" to mints) + extra)
        history(uid, "credit", amount, title)
        return ok
    }

    private fun history(uid: String, type: String, amount: Long, title: String) =
        db.write("users/$uid/wallet_history/${db.autoId()}", mapOf("type" to type, "amount" to amount,
            "title" to title, "timestamp" to FieldValue.serverTimestamp()), merge = false)

    private fun user(uid: String) = db.read("users/$uid") ?: emptyMap()

    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun num(data: Map<*, *>, key: String) =
        (data[key] as? Number)?.toLong() ?: throw Exception("Missing $key")
}
