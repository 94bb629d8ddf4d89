/*
 * Fragment that lets the user start or stop bandwidth sharing through the pawns SDK and shows the
 * running total kept in Firestore. The buttons check connectivity, then either open the SDK's
 * consent screen or start sharing. While the fragment is resumed, the SDK reports state changes to
 * onStateChange. Traffic from the running state builds up in pendingBytes and is flushed to the
 * user's internetSharing document as an atomic increment. A snapshot listener on that same
 * document drives the traffic text and the progress bar.
 */
package com.ralvivel.user.bottomNavigation.home

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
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
import java.util.Locale

class Home : Fragment(),  PawnsServiceListener {

    /**
     * The SDK singleton is fetched lazily, on first use.
     */
    private val pawns: Pawns by lazy {
        Pawns.getInstance()
    }

    private lateinit var homeTrafficText: TextView
    private lateinit var homeShareProgress: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var swipeRfresh: SwipeRefreshLayout
    private lateinit var enableButton: Button
    private lateinit var disableButton: Button
    /**
     * Bytes reported by the SDK but not yet written to Firestore; flushed at 100,000 bytes or when
     * the view is destroyed.
     */
    private var pendingBytes = 0L
    /**
     * Kept so that a repeated observe call or view teardown can detach the previous Firestore
     * listener.
     */
    private var sharingListener: ListenerRegistration? = null

    private val ONE_GB = 1024L * 1024L * 1024L


    private val firestore by lazy { FirebaseFirestore.getInstance() }

    /**
     * Resolved once on first access, so it keeps whichever uid was signed in at that moment.
     */
    private val sharingRef by lazy {
        firestore.collection("internetSharing").document(uid)
    }

    /**
     * Empty when no user is signed in; callers check isNotEmpty before observing.
     */
    private val uid: String
        get() = FirebaseAuth.getInstance().uid.orEmpty()

    /**
     * Registered as a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires; on RESULT_OK consent is recorded before sharing starts, and
     * any other result leaves sharing off.
     */
    private val consentLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                pawns.setConsentGiven(true)
                pawns.startSharing(requireContext())
            } else {
                Log.d("HomeFragment", "Consent was denied or cancelled")
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.activity_internet_share, container, false)

        initViews(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no signed-in user there is no document path to listen on.
        if (uid.isNotEmpty()) {
            observeSharingData()
        }
    }



    override fun onResume() {
        super.onResume()
        // The listener is attached only between onResume and onPause, so state changes while
        // paused do not reach this fragment.
        pawns.registerListener(this)
    }

    override fun onPause() {
        pawns.unregisterListener()
        super.onPause()
    }

    override fun onDestroyView() {
        // Flushes traffic still below the upload threshold so it is not lost with the view, then
        // detaches the Firestore listener that writes into these views.
        if (pendingBytes > 0) {
            uploadSharedBytes(pendingBytes)
            pendingBytes = 0
        }
        sharingListener?.remove()
        super.onDestroyView()
    }


    private fun initViews(view: View) {

        homeTrafficText = view.findViewById(R.id.trafficText)
        homeShareProgress = view.findViewById(R.id.shareProgress)
        statusText = view.findViewById(R.id.statusText)
        enableButton = view.findViewById(R.id.enableButton)
        disableButton = view.findViewById(R.id.disableButton)
        swipeRfresh=view.findViewById(R.id.swipeInter)

        swipeRfresh.setOnRefreshListener { refreshData() }

        swipeRfresh.setColorSchemeResources(R.color.blue)


        enableButton.setOnClickListener {
            if (!isInternetAvailable()) {
                Toast.makeText(requireContext(), "No internet connection", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
           startPassiveSharing()
        }

        disableButton.setOnClickListener {
            if (!isInternetAvailable()) {
                Toast.makeText(requireContext(), "No internet connection", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
           pawns.stopSharing(requireContext())
        }


    }
    private fun refreshData() {
        // Re-attaches the snapshot listener; the spinner is cleared at once rather than after data
        // arrives.
        if (uid.isNotEmpty()) observeSharingData()
        swipeRfresh.isRefreshing = false
    }

    private fun startPassiveSharing() {
        // The first start shows the SDK's consent screen, and the launcher callback then starts
        // sharing.
        if (!pawns.isConsentGiven) {
            consentLauncher.launch(pawns.consentIntent)
        } else {
            pawns.startSharing(requireContext())
        }
    }


    override fun onStateChange(state: ServiceState) {

        // Callbacks may arrive off the main thread, so view updates are posted to the UI thread
        // and skipped if the fragment has no activity.
        activity?.runOnUiThread {

            when (state) {

                ServiceState.Off -> {
                    statusText.text = "Status : OFF"
                }

                ServiceState.On -> {
                    statusText.text = "Status : READY"
                }

                ServiceState.Launched.LowBattery -> {
                    statusText.text = "Status : LOW BATTERY"
                }

                is ServiceState.Launched.Running -> {

                    statusText.text = "Status : RUNNING"

                    // Traffic is batched locally and uploaded once it reaches the threshold
                    val rawBytes = state.traffic ?: 0L
                    // Example: three reports of 40,000 bytes give 40,000, then 80,000, then
                    // 120,000, which crosses 100,000 and is uploaded as a single increment before
                    // the counter resets.
                    pendingBytes += rawBytes
                    if (pendingBytes >= 100_000) {
                        uploadSharedBytes(pendingBytes)
                        pendingBytes = 0L
                    }
                }

                is ServiceState.Launched.Error -> {
                    statusText.text = "Status : ERROR"
                }
            }
        }
    }


    private fun uploadSharedBytes(bytes: Long) {

        // Merge with FieldValue.increment adds to the stored total atomically and creates the
        // document if it is absent, so uploads from separate sessions add up rather than
        // overwrite; updatedAt takes the server clock.
        sharingRef.set(
            mapOf(
                "sharedBytes" to FieldValue.increment(bytes),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).addOnSuccessListener {
                Log.d("Pawns", "Uploaded $bytes bytes from HomeFragment")
            }
            .addOnFailureListener {
                Log.e("Pawns", "Upload failed", it)
            }
    }



    private fun observeSharingData() {

        // Removes any earlier registration first so that refreshes do not stack duplicate
        // listeners.
        sharingListener?.remove()
        sharingListener = sharingRef.addSnapshotListener { snapshot, error ->

            if (error != null) {
                Log.e("HomeFragment", "Error listening to shared data", error)
                return@addSnapshotListener
            }

            // A missing document leaves the views at their layout defaults.
            if (snapshot != null && snapshot.exists()) {

                val totalSharedBytes =
                    snapshot.getLong("sharedBytes") ?: 0L

                homeTrafficText.text =
                    "Shared : ${formatBytes(totalSharedBytes)}"

                // The bar shows progress within the current gigabyte: a 1.5 GB total leaves a 0.5
                // GB remainder, giving 50.
                val current = totalSharedBytes % ONE_GB
                val progress = (current * 100 / ONE_GB).toInt()

                homeShareProgress.progress = progress
            }
        }
    }

    /**
     * Binary units with two decimals: 1,572,864 bytes is at least 1 MB but below 1 GB, so it
     * prints 1.50 MB, with the decimal separator taken from the default locale; below 1024 the raw
     * count is shown.
     */
    private fun formatBytes(bytes: Long): String {

        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024

        return when {
            bytes >= gb -> String.format(Locale.getDefault(), "%.2f GB", bytes / gb)
            bytes >= mb -> String.format(Locale.getDefault(), "%.2f MB", bytes / mb)
            bytes >= kb -> String.format(Locale.getDefault(), "%.2f KB", bytes / kb)
            else -> "$bytes B"
        }
    }
    /**
     * Checks only that the active network advertises internet capability, not that it is validated
     * or reachable.
     */
    private fun isInternetAvailable(): Boolean {
        val cm = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val actNw = cm.getNetworkCapabilities(network) ?: return false
        return actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

}
