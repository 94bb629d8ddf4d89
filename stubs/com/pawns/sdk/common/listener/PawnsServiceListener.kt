// Stand-in for com.pawns.sdk.common.listener.PawnsServiceListener (Pawns bandwidth-sharing SDK).
package com.pawns.sdk.common.listener

import com.pawns.sdk.common.dto.ServiceState

interface PawnsServiceListener {
    fun onStateChange(state: ServiceState)
}
