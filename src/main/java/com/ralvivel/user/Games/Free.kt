/*
 * Six buttons each open a different game activity through play, which builds a plain explicit
 * intent with no extras. The bottom navigation is hidden when the view is created and shown again
 * when it is destroyed, so these two steps must stay paired.
 */
package com.ralvivel.user.Games

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ralvivel.user.R
import com.ralvivel.user.RawCode.rawBlockPuzzle
import com.ralvivel.user.RawCode.rawKnifeHit
import com.ralvivel.user.RawCode.rawSnake

/**
 * Practice lobby: the free games and their timed versions, each started by its button. Hides the
 * bottom navigation while this screen is open.
 */
class Free : Fragment(R.layout.fragment_free) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ?. makes this do nothing when the host activity has no view with this id.
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE

        view.findViewById<View>(R.id.playfst).setOnClickListener { play(Snake::class.java) }
        view.findViewById<View>(R.id.playscnd).setOnClickListener { play(KnifeHit::class.java) }
        view.findViewById<View>(R.id.playthrd).setOnClickListener { play(BlockPuzzle::class.java) }
        // The fourth to sixth buttons open the timed versions from RawCode instead of the games in
        // this package.
        view.findViewById<View>(R.id.playfourth).setOnClickListener { play(rawSnake::class.java) }
        view.findViewById<View>(R.id.playfifth).setOnClickListener { play(rawKnifeHit::class.java) }
        view.findViewById<View>(R.id.playthrds).setOnClickListener { play(rawBlockPuzzle::class.java) }
    }

    /**
     * requireContext throws if the fragment is detached. Clicks arrive only while the view exists,
     * so the fragment is attached at that point.
     */
    private fun play(game: Class<out Activity>) = startActivity(Intent(requireContext(), game))

    override fun onDestroyView() {
        super.onDestroyView()
        // requireActivity is still valid here because the fragment stays attached until after
        // onDestroyView.
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
