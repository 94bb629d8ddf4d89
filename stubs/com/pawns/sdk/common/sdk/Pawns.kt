// Stand-in for com.pawns.sdk.common.sdk.Pawns (Pawns bandwidth-sharing SDK). No bandwidth is shared here:
// startSharing reports On, then Running with no traffic; stopSharing reports Off. Consent is kept in the
// app's SharedPreferences ("pawns_standin"), so it survives restarts; consentIntent opens PawnsConsentActivity.
// The listener is told the current state when registered and every change after, on the main thread.
package com.pawns.sdk.common.sdk

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.pawns.sdk.common.dto.ServiceConfig
import com.pawns.sdk.common.dto.ServiceState
import com.pawns.sdk.common.dto.ServiceType
import com.pawns.sdk.common.listener.PawnsServiceListener

class Pawns private constructor(
    private val context: Context,
    val apiKey: String?,
    val serviceConfig: ServiceConfig?,
    val serviceType: ServiceType?
) {
    private var state: ServiceState = ServiceState.Off
    private var listener: PawnsServiceListener? = null
    private val prefs get() = context.getSharedPreferences("pawns_standin", Context.MODE_PRIVATE)

    val isConsentGiven: Boolean get() = prefs.getBoolean("consent", false)

    fun setConsentGiven(given: Boolean) {
        prefs.edit().putBoolean("consent", given).commit()
    }

    val consentIntent: Intent get() = Intent(context, PawnsConsentActivity::class.java)

    fun startSharing(context: Context) {
        if (!isConsentGiven) return report(ServiceState.Launched.Error())
        report(ServiceState.On)
        report(ServiceState.Launched.Running(0L))
    }

    fun stopSharing(context: Context) = report(ServiceState.Off)

    fun registerListener(listener: PawnsServiceListener) {
        this.listener = listener
        report(state)
    }

    fun unregisterListener() {
        listener = null
    }

    private fun report(newState: ServiceState) {
        state = newState
        Handler(Looper.getMainLooper()).post { listener?.onStateChange(newState) }
    }

    class Builder(private val context: Context) {
        private var apiKey: String? = null
        private var serviceConfig: ServiceConfig? = null
        private var serviceType: ServiceType? = null

        fun apiKey(key: String) = apply { apiKey = key }
        fun serviceConfig(config: ServiceConfig) = apply { serviceConfig = config }
        fun loggerEnabled(enabled: Boolean) = apply {}
        fun serviceType(type: ServiceType) = apply { serviceType = type }
        fun build(): Pawns = Pawns(context.applicationContext, apiKey, serviceConfig, serviceType).also { instance = it }
    }

    companion object {
        private var instance: Pawns? = null
        fun getInstance(): Pawns = instance ?: throw IllegalStateException("Pawns.Builder(..).build() was not called")
    }
}
