/*
 * Checks that UserAnswerAdapter shortens long questions in its rows and that tapping a row toggles
 * its answer between one line and full length.
 */
package com.ralvivel.user.bottomNavigation.more

import com.ralvivel.user.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserAnswerAdapterTest {
    @Test
    fun questionCutToFourWordsAndAnswerExpandsOnTap() {
        val list = showInList(UserAnswerAdapter(listOf(
            HelpAnswer("How do I redeem my mints?", "Open Wallet and tap Redeem."),
            HelpAnswer("Is it free?", "Yes."))))
        assertEquals("How do I redeem...", list.row(0).text(R.id.tvQuestion).text.toString())
        assertEquals("Is it free?", list.row(1).text(R.id.tvQuestion).text.toString())

        val answer = list.row(0).text(R.id.tvAnswer)
        assertEquals("Open Wallet and tap Redeem.", answer.text.toString())
        // The answer starts at one line, a tap sets maxLines to Int.MAX_VALUE and a second tap
        // restores one.
        assertEquals(1, answer.maxLines)
        list.row(0).performClick()
        assertEquals(Int.MAX_VALUE, answer.maxLines)
        list.row(0).performClick()
        assertEquals(1, answer.maxLines)
    }
}
