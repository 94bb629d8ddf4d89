// Stand-in for com.makeopinion.cpxresearchlib.models (CPX Research surveys SDK): CPXConfigurationBuilder,
// CPXConfiguration, CPXStyleConfiguration and SurveyPosition, keeping what they are given.
package com.makeopinion.cpxresearchlib.models

class CPXConfiguration internal constructor(
    val appId: String,
    val userId: String,
    val secureHash: String,
    val styleConfig: CPXStyleConfiguration
)

class CPXConfigurationBuilder(
    private val appId: String,
    private val userId: String,
    private val secureHash: String,
    private val styleConfig: CPXStyleConfiguration
) {
    fun build() = CPXConfiguration(appId, userId, secureHash, styleConfig)
}

class CPXStyleConfiguration(
    val position: SurveyPosition,
    val boxText: String,
    val boxTextSize: Int,
    val boxBgColor: String,
    val boxTextColor: String,
    val visibleOnEntry: Boolean
)

enum class SurveyPosition { SideRightNormal }
