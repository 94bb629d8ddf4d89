package com.ralvivel.user.auth

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bottomNavigationSwitchesTabsByHideAndShow() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val fm = activity.supportFragmentManager
        fun visible() = listOf("HOME", "WALLET", "MORE", "LEADER", "REFER").filter { !fm.findFragmentByTag(it)!!.isHidden }
        assertEquals(listOf("HOME"), visible())

        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        nav.selectedItemId = R.id.nav_wallet
        idle()
        assertEquals(listOf("WALLET"), visible())
        assertTrue(fm.findFragmentByTag("WALLET")!!.view!!.findViewById<View>(R.id.txtTotalBalance) != null)

        nav.selectedItemId = R.id.nav_more
        idle()
        assertEquals(listOf("MORE"), visible())
        nav.selectedItemId = R.id.nav_home
        idle()
        assertEquals(listOf("HOME"), visible())
        assertFalse(activity.isFinishing)
    }
}
