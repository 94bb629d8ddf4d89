/*
 * Sets up the process: ad, offerwall, survey and Pawns SDKs are configured once in onCreate, and
 * online presence is tracked for the signed-in user. It observes ProcessLifecycleOwner, so
 * ON_START and ON_STOP fire when the whole app enters or leaves the foreground, not per activity.
 * Each of those events writes an online flag and a server timestamp to the user's Firestore
 * document. uid is read from FirebaseAuth on every access, while the SDK configurations capture it
 * only once at process start.
 */
package com.ralvivel.user.auth

import android.app.Application
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.makeopinion.cpxresearchlib.CPXResearch
import com.makeopinion.cpxresearchlib.models.CPXConfigurationBuilder
import com.makeopinion.cpxresearchlib.models.CPXStyleConfiguration
import com.makeopinion.cpxresearchlib.models.SurveyPosition
import com.ralvivel.user.R
import com.pawns.sdk.common.dto.ServiceConfig
import com.pawns.sdk.common.dto.ServiceNotificationPriority
import com.pawns.sdk.common.dto.ServiceType
import com.pawns.sdk.common.sdk.Pawns
import com.pubscale.sdkone.offerwall.OfferWall
import com.pubscale.sdkone.offerwall.OfferWallConfig

class MyApp : Application(), LifecycleObserver {
    /**
     * Public read, private write; reading it before initCPX has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cpxResearch: CPXResearch
        private set

    /**
     * A getter, not a stored value, so presence writes always use the user signed in at that
     * moment.
     */
    private val uid: String?
        get() = FirebaseAuth.getInstance().uid
    override fun onCreate() {
        super.onCreate()

        // Added before the SDKs start so the first activity's start is already seen as ON_START.
        ProcessLifecycleOwner.get()
            .lifecycle
            .addObserver(this)
        MobileAds.initialize(this)

        // Devices whose ids are listed here receive test ads instead of live ones.
        val config = RequestConfiguration.Builder()
            .setTestDeviceIds(
                listOf(
                    "1D19DBFA17E7A3BA0343D0F5DB47FA9D"
                )
            )
            .build()
        MobileAds.setRequestConfiguration(config)

        Log.d("ADS", "Test device active")


        // The user id is captured once per process, so signing in later does not change the id the
        // offerwall sees until the next launch.
        val offerWallConfig = OfferWallConfig.Builder(this, "YOUR_OFFERWALL_APP_KEY")
            .setUniqueId(FirebaseAuth.getInstance().currentUser?.uid ?: "")
            .build()

        OfferWall.init(offerWallConfig)


        // Init CPX
        initCPX()
        val pawnsConfig = ServiceConfig(
            serviceTitleResId = R.string.pawns_service_title,
            serviceBodyResId = R.string.pawns_service_body,
            icon = R.drawable.notification,
            serviceNotificationPriority = ServiceNotificationPriority.HIGH
        )

        // Runs as a foreground service, which needs a visible notification; pawnsConfig supplies
        // its text, icon and high priority.
        Pawns.Builder(this)
            .apiKey("YOUR_PAWNS_API_KEY")
            .serviceConfig(pawnsConfig)
            .loggerEnabled(true)
            .serviceType(ServiceType.FOREGROUND)
            .build()

    }
    private fun initCPX() {

        val cpxStyle = CPXStyleConfiguration(
            position = SurveyPosition.SideRightNormal,
            boxText = "Earn Mints with Surveys",
            boxTextSize = 20,
            boxBgColor = "#ffffff",
            boxTextColor = "#ffaf20",
            visibleOnEntry = true
        )

        // Falls back to "guest" when nobody is signed in, and this value stays fixed for the life
        // of the process.
        val cpxConfig = CPXConfigurationBuilder(
            appId = "YOUR_CPX_APP_ID",
            userId = uid ?: "guest",
            secureHash = "YOUR_CPX_SECURE_HASH",
            styleConfig = cpxStyle
        ).build()

        cpxResearch = CPXResearch.init(cpxConfig)
    }

    /**
     * Fired when app returns to ForeGround
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        // Skipped when signed out; update needs the user document to exist already.
        uid?.let {
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(it)
                .update(
                    mapOf(
                        "online" to true,
                        "lastSeen" to FieldValue.serverTimestamp()
                    )
                )
        }
    }

    /**
     * Fired when app goes background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackground() {
        // The process lifecycle sends this only after a short delay once the last activity stops,
        // so a rotation does not mark the user offline.
        uid?.let {
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(it)
                .update(
                    mapOf(
                        "online" to false,
                        "lastSeen" to FieldValue.serverTimestamp()
                    )
                )
        }
    }
}
