// Stand-in for the Pawns SDK's consent screen (Pawns bandwidth-sharing SDK), opened by Pawns.consentIntent:
// Agree answers RESULT_OK, Decline RESULT_CANCELED. Built in code, with no layout resources.
package com.pawns.sdk.common.sdk

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class PawnsConsentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (24 * resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@PawnsConsentActivity).apply {
                text = "Share your unused internet bandwidth? You can stop sharing at any time."
            })
            addView(button("Agree", RESULT_OK))
            addView(button("Decline", RESULT_CANCELED))
        })
    }

    private fun button(label: String, result: Int) = Button(this).apply {
        text = label
        setOnClickListener { setResult(result); finish() }
    }
}
