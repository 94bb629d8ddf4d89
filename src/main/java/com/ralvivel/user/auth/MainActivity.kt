/*
 * Hosts the main screen: five tab fragments live in one container and the bottom navigation
 * toggles them with hide and show, so each tab keeps its state while another is visible. onCreate
 * starts background work (rewarded ad preload, messaging token upload), asks for notification
 * permission, then restores the fragments by tag or adds them on first launch. It also checks for
 * a flexible in-app update, and its listener offers a restart once the download finishes. onResume
 * records UTC activity date and month on the user's Firestore document. checkForAppUpdate creates
 * appUpdateManager, so it must run before the listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.ralvivel.user.auth

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.ralvivel.user.R
import com.ralvivel.user.bottomNavigation.home.Home
import com.ralvivel.user.bottomNavigation.leader.Leader
import com.ralvivel.user.bottomNavigation.more.More
import com.ralvivel.user.bottomNavigation.refer.Referral
import com.ralvivel.user.bottomNavigation.wallet.Wallet
import com.ralvivel.user.twoPlayer.RewardedAdManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView

    private lateinit var homeFragment: Home
    private lateinit var referFragment: Referral
    private lateinit var walletFragment: Wallet
    private lateinit var leaderFragment: Leader
    private lateinit var moreFragment: More
    private lateinit var activeFragment: Fragment

    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * Registered while the activity is being constructed, as the result API requires; the flow's
     * result is ignored because download progress arrives through installStateListener instead.
     */
    private val updateLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before the layout is set so the ad can load while the tabs are built.
        RewardedAdManager.preload(this)
        // Asynchronous; the token write happens later in a callback and does not block startup.
        saveFcmToken()


        // Edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_main)

        // Ask notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request runs asynchronously, so onCreate carries on building the screen
                // without waiting for the user's answer.
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    100
                )
            }
        }

        bottomNav = findViewById(R.id.bottom_navigation)

        /**
         * ------------------------------------------------------------
         * INITIALIZE / RESTORE FRAGMENTS
         * ------------------------------------------------------------
         */
        homeFragment = supportFragmentManager.findFragmentByTag("HOME") as? Home
            ?: Home()

        // After recreation the FragmentManager has already re-attached the tagged fragments, so
        // the tag lookup reuses those instances; a new instance is built only when the tag is
        // absent, as on first launch.
        walletFragment = supportFragmentManager.findFragmentByTag("WALLET") as? Wallet
            ?: Wallet()

        leaderFragment = supportFragmentManager.findFragmentByTag("LEADER") as? Leader
            ?: Leader()

        referFragment = supportFragmentManager.findFragmentByTag("REFER") as? Referral
            ?: Referral()

        moreFragment = supportFragmentManager.findFragmentByTag("MORE") as? More
            ?: More()

        /**
         * ------------------------------------------------------------
         * FIRST LAUNCH ONLY → ADD FRAGMENTS
         * ------------------------------------------------------------
         */
        if (savedInstanceState == null) {
            // Home is added last and is the only one left unhidden, so it is the sole visible tab;
            // the tags must match the findFragmentByTag strings above or restoration would create
            // duplicates.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, moreFragment, "MORE")
                .hide(moreFragment)
                .add(R.id.fragment_container, referFragment, "REFER")
                .hide(referFragment)
                .add(R.id.fragment_container, walletFragment, "WALLET")
                .hide(walletFragment)
                 .add(R.id.fragment_container, leaderFragment, "LEADER")
                .hide(leaderFragment)
                .add(R.id.fragment_container, homeFragment, "HOME") // visible by default
                .commit()

            // activeFragment must match the single visible fragment, because switchFragment hides
            // it before showing the target. On recreation it is the first unhidden fragment in the
            // list, which holds every tab, so one of them is always found.
            activeFragment = homeFragment
        } else {
            // Restore last visible fragment after rotation
            activeFragment = listOf( homeFragment, walletFragment, leaderFragment, referFragment
                ,moreFragment)
                .first { !it.isHidden }
        }

        /**
         * ------------------------------------------------------------
         * BOTTOM NAV LISTENER
         * ------------------------------------------------------------
         */
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Each branch goes through switchFragment, so only one tab is ever shown at a
                // time.
                R.id.nav_home ->  switchFragment(homeFragment)
                R.id.nav_wallet -> switchFragment(walletFragment)
                R.id.nav_leader -> switchFragment(leaderFragment)
                R.id.nav_refer -> switchFragment(referFragment)
                R.id.nav_more -> switchFragment(moreFragment)
            }
            // Returning true marks the tapped item as selected, even for an id that no branch
            // matches.
            true
        }

        // Ignore reselection of the current tab
        bottomNav.setOnItemReselectedListener { /* NO-OP */ }

        // Must come before registerListener, because appUpdateManager is first assigned inside
        // this call.
        checkForAppUpdate()
        appUpdateManager.registerListener(installStateListener)
    }

     override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, not just at launch, so the activity fields stay
        // current.
        updateUserActivity()
    }

    /**
     * ------------------------------------------------------------
     * FRAGMENT SWITCH HELPER
     * ------------------------------------------------------------
     */
    private fun switchFragment(target: Fragment) {
        // Reselecting the visible tab would otherwise hide and then show the same fragment.
        if (target == activeFragment) return
// Committing after state is saved throws, so the switch is dropped and activeFragment keeps
// pointing at the fragment still visible.
if(supportFragmentManager.isStateSaved) return
        supportFragmentManager.beginTransaction()
            .hide(activeFragment)
            .show(target)
            .commit()

        // Updated only after the commit, so the next switch hides this target.
        activeFragment = target
    }

   private fun updateUserActivity() {
        // With no signed-in user nothing is written.
        val uid = FirebaseAuth.getInstance().uid ?: return

        // Both formatters use UTC, so the stored day does not depend on the device zone: at 02:00
        // local time in UTC+5 the value is still the previous UTC day.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        val monthFormat = SimpleDateFormat("yyyy-MM", Locale.US)
        monthFormat.timeZone = TimeZone.getTimeZone("UTC")

        val now = Date()
        val today = dateFormat.format(now)
        val thisMonth = monthFormat.format(now)

        // merge keeps the document's other fields and creates the document if it is missing.
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .set(
                mapOf(
                    "lastActiveDate" to today,
                    "lastActiveMonth" to thisMonth,
                    "lastSeenTimestamp" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
    }
    private fun saveFcmToken() {
        // The uid is read inside the callback, so a user signed out by then gets no write; update,
        // unlike a merge set, needs the document to exist already.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@addOnSuccessListener
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .update("fcmToken", token)
        }
    }
    private fun checkForAppUpdate() {
        // Created on every onCreate, so a recreated activity gets a fresh manager bound to itself.
        appUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Only an available update that allows the flexible type starts the flow; on task failure
        // nothing happens.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (
                appUpdateInfo.updateAvailability() ==
                UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(
                    AppUpdateType.FLEXIBLE
                )
            ) {
                startFlexibleUpdate(appUpdateInfo)
            }
        }
    }
    private fun startFlexibleUpdate(
        appUpdateInfo: AppUpdateInfo
    ) {
        try {
            // Can throw when the info is stale or the flow was already started; the exception is
            // printed and no update starts.
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                updateLauncher,
                AppUpdateOptions.newBuilder(
                    AppUpdateType.FLEXIBLE
                ).build()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A property initializer, so it is already built during construction even though it is
     * declared below onCreate.
     */
    private val installStateListener =
        InstallStateUpdatedListener { state ->
            if (state.installStatus() ==
                InstallStatus.DOWNLOADED
            ) {
                showRestartDialog()
            }
        }
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the update service from holding this destroyed activity and showing
        // a dialog on it.
        appUpdateManager.unregisterListener(
            installStateListener
        )
    }
    private fun showRestartDialog() {
        // Not cancelable, so the user can only dismiss it by restarting; completeUpdate installs
        // the downloaded version and restarts the app.
        AlertDialog.Builder(this)
            .setTitle("Update Ready")
            .setMessage("A new version has been downloaded.")
            .setCancelable(false)
            .setPositiveButton("Restart") { _, _ ->
                appUpdateManager.completeUpdate()
            }
            .show()
    }
}
