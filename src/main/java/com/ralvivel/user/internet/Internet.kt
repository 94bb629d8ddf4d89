/*
 * Lets a signed-in user turn Pawns bandwidth sharing on and off, tallies the traffic the SDK
 * reports, and shows the stored total from Firestore. onCreate wires the views and buttons, starts
 * a snapshot listener on the user's internetSharing document, and registers the activity as the
 * SDK's listener. Running callbacks add reported traffic to pendingBytes, which is flushed to
 * Firestore as a merged atomic increment once it reaches 100,000 bytes or when the activity is
 * destroyed. The snapshot listener then redraws the total and the progress toward the next
 * gigabyte, so the screen changes only after Firestore reflects an upload.
 */
package com.ralvivel.user.internet

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.ralvivel.user.R
import com.pawns.sdk.common.dto.ServiceState
import com.pawns.sdk.common.listener.PawnsServiceListener
import com.pawns.sdk.common.sdk.Pawns

class Internet : AppCompatActivity(), PawnsServiceListener {

    private val pawns by lazy { Pawns.getInstance() }
    private lateinit var enableButton: Button
    private lateinit var disableButton: Button
    private lateinit var statusText: TextView
    private lateinit var trafficText: TextView
    private lateinit var swipeInter: SwipeRefreshLayout

    /**
     * Traffic reported by the SDK but not yet added to Firestore; only touched on the main thread.
     */
    private var pendingBytes = 0L
    private var sharingListener: ListenerRegistration? = null
    /**
     * 1,073,741,824 bytes; the L suffix makes the whole product a Long.
     */
    private val ONE_GB = 1024 * 1024 * 1024L

    private lateinit var shareProgress: ProgressBar
    private lateinit var rewardProgress: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout draw edge to edge behind the transparent status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_internet_share)

        initViews()

        Log.d("firestore", "calling")

        // sharingRef is keyed by the uid, so the listener is only started once a user is signed
        // in.
        if (getUid().isNotEmpty()) {
            observeSharing()
        } else {
            Log.e("Error", "UID is empty")
        }


        Pawns.getInstance().registerListener(this)
    }

    override fun onPause() {
        // The SDK keeps one listener. Back resumes Home, which registers its own before this screen
        // is destroyed, so this one is let go as the screen finishes.
        if (isFinishing) Pawns.getInstance().unregisterListener()
        super.onPause()
    }

    override fun onDestroy() {

        // Upload remaining bytes
        if (pendingBytes > 0) {
            // Flushes whatever is still under the 100,000-byte threshold so it is not dropped; the
            // write finishes asynchronously after the screen is gone.
            uploadSharedBytes(pendingBytes)
            pendingBytes = 0
        }

        super.onDestroy()
    }

    override fun onStateChange(state: ServiceState) {
        // The SDK callback is moved to the main thread so the views and pendingBytes are only
        // touched there.
        runOnUiThread {

            when (state) {

                ServiceState.Off -> statusText.text = "Status : OFF"
                ServiceState.On -> statusText.text = "Status : READY"

                ServiceState.Launched.LowBattery ->
                    statusText.text = "Status : LOW BATTERY"

                is ServiceState.Launched.Error ->
                    statusText.text = "Status : ERROR"

                is ServiceState.Launched.Running -> {
                    statusText.text = "Status : RUNNING"

                    // A null traffic value counts as zero; three reports of 40,000 bytes reach
                    // 120,000 and trigger one upload of 120,000, then the tally resets.
                    val bytes = state.traffic ?: 0L
                    pendingBytes += bytes

                    // Upload every ~100 KB
                    if (pendingBytes >= 100_000) {
                        uploadSharedBytes(pendingBytes)
                        pendingBytes = 0
                    }
                }
            }
        }
    }

    private fun initViews() {

        enableButton = findViewById(R.id.enableButton)
        disableButton = findViewById(R.id.disableButton)
        statusText = findViewById(R.id.statusText)
        trafficText = findViewById(R.id.trafficText)
        rewardProgress = findViewById(R.id.rewardProgress)
        shareProgress = findViewById(R.id.shareProgress)
        swipeInter = findViewById(R.id.swipeInter)


        swipeInter.setOnRefreshListener {
            refreshData()
        }
        swipeInter.setColorSchemeResources(R.color.green_primary)


        enableButton.setOnClickListener {
            startPassiveSharing()
        }

        disableButton.setOnClickListener {
            pawns.stopSharing(this)
        }
    }

    private fun refreshData() {

        // Re-attaches the snapshot listener; observeSharing removes the old one first.
        if (getUid().isNotEmpty()) observeSharing()

        // The spinner is cleared at once, not when fresh data arrives.
        swipeInter.isRefreshing = false
    }


    private fun startPassiveSharing() {

        // Without recorded consent the SDK's consent screen opens instead, and sharing starts from
        // consentLauncher only if it returns RESULT_OK.
        if (!pawns.isConsentGiven) {
            consentLauncher.launch(pawns.consentIntent)
            return
        }

        pawns.startSharing(this)
    }

    /**
     * Uses binary units: 1,536 gives "1.50 KB", 1,048,576 gives "1.00 MB", and anything under
     * 1,024 prints as whole bytes.
     */
    private fun formatBytes(bytes: Long): String {

        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0

        return when {
            bytes >= gb -> "%.2f GB".format(bytes / gb)
            bytes >= mb -> "%.2f MB".format(bytes / mb)
            bytes >= kb -> "%.2f KB".format(bytes / kb)
            else -> "$bytes B"
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private val consentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

            if (it.resultCode == RESULT_OK) {
                pawns.setConsentGiven(true)
                pawns.startSharing(this)
            }
        }


    private fun getUid(): String {
        return FirebaseAuth.getInstance().uid ?: ""
    }


    private val firestore by lazy { FirebaseFirestore.getInstance() }

    /**
     * Resolved once on first use, so it keeps pointing at the uid current at that moment.
     */
    private val sharingRef by lazy {

        firestore.collection("internetSharing")
            .document(getUid())
    }


    private fun uploadSharedBytes(bytes: Long) {

        // Traffic shared while signed out has no user document to go to.
        if (getUid().isEmpty()) return

        // Merge with an increment adds to the stored total, creating the document if it is
        // missing, and serverTimestamp records the time on the server.
        sharingRef.set(
            mapOf(
                "sharedBytes" to FieldValue.increment(bytes),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        )
            .addOnSuccessListener {

                Log.d("Pawns", "Uploaded $bytes bytes")

                // Reads the document back only to log what is stored.
                sharingRef.get()
                    .addOnSuccessListener { doc ->

                        Log.d(
                            "Pawns",
                            "Exists=${doc.exists()} Data=${doc.data}"
                        )
                    }
            }
            .addOnFailureListener {

                Log.e("Pawns", "Upload failed", it)
            }
    }
    private fun observeSharing() {
        Log.d("firestore", "called")

        sharingListener?.remove()
        // Passing the activity ties the listener to its lifecycle, so Firestore detaches it when
        // the activity stops.
        sharingListener = sharingRef.addSnapshotListener(this) { snapshot, error ->

            Log.d("Firestore", "Snapshot callback fired")
            Log.d("Firestore", "Exists = ${snapshot?.exists()}")
            Log.d("Firestore", "Data = ${snapshot?.data}")
            Log.d("Firestore", "sharedBytes = ${snapshot?.get("sharedBytes")}")

            if (error != null) {
                Log.e("Firestore", "Listener failed", error)
                return@addSnapshotListener
            }

            // A missing document leaves the previous text and progress on screen.
            if (snapshot != null && snapshot.exists()) {

                val bytes = snapshot.getLong("sharedBytes") ?: 0L

                trafficText.text =
                    "Shared : ${formatBytes(bytes)}"

                Log.d("Firestore", "Formatted = ${formatBytes(bytes)}")


                // Progress Calculation
                val remainder = bytes % ONE_GB
                // A total of 1.5 GB gives a remainder of 0.5 GB, percent 50 and "Next Reward 0.50
                // / 1 GB"; remainder * 100 stays well inside Long range.
                val percent = (remainder * 100 / ONE_GB).toInt()

                shareProgress.progress = percent

                rewardProgress.text =
                    String.format(
                        "Next Reward %.2f / 1 GB",
                        remainder.toDouble() / ONE_GB
                    )
            }
        }
    }


    /**
     * Truncates toward zero, so null gives "0" and 3.9 gives "3".
     */
    private fun formatValue(value: Double?): String {

        val number = value ?: 0.0

        return number.toInt().toString()
    }
}
