// Stand-in for com.pubscale.sdkone.offerwall (PubScale OfferWall SDK): OfferWall.init keeps the
// OfferWallConfig it is given; no offers are served here.
package com.pubscale.sdkone.offerwall

import android.content.Context

object OfferWall {
    var config: OfferWallConfig? = null
        private set

    fun init(config: OfferWallConfig) {
        this.config = config
    }
}

class OfferWallConfig private constructor(val appKey: String, val uniqueId: String?) {
    class Builder(context: Context, private val appKey: String) {
        private var uniqueId: String? = null
        fun setUniqueId(id: String) = apply { uniqueId = id }
        fun build() = OfferWallConfig(appKey, uniqueId)
    }
}
