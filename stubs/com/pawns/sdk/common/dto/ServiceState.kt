// Stand-in for com.pawns.sdk.common.dto (Pawns bandwidth-sharing SDK): ServiceState, ServiceConfig,
// ServiceNotificationPriority and ServiceType.
package com.pawns.sdk.common.dto

sealed class ServiceState {
    object Off : ServiceState()
    object On : ServiceState()

    sealed class Launched : ServiceState() {
        object LowBattery : Launched()
        class Running(val traffic: Long?) : Launched()
        class Error : Launched()
    }
}

class ServiceConfig(
    val serviceTitleResId: Int,
    val serviceBodyResId: Int,
    val icon: Int,
    val serviceNotificationPriority: ServiceNotificationPriority
)

enum class ServiceNotificationPriority { HIGH }

enum class ServiceType { FOREGROUND }
