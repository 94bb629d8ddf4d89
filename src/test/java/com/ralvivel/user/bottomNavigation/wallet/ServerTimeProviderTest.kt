package com.ralvivel.user.bottomNavigation.wallet

import com.ralvivel.user.idle
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ServerTimeProviderTest {
    @Test
    fun serverTimeIsDeviceTimePlusReportedOffset() {
        ServerTimeProvider.startListening()
        idle()
        // The Database stand-in reports an offset of 0: server time is device time.
        assertTrue(abs(ServerTimeProvider.getServerTimeMillis() - System.currentTimeMillis()) < 1000)
    }
}
