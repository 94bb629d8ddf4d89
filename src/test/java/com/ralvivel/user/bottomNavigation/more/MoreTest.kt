/*
 * Checks the More tab of MainActivity: the name and app UID shown from the user's Firestore
 * document, copying the UID, picking, capturing, uploading and removing the profile picture, and
 * the navigation rows. Tests share the more fragment field, set by openMore or assigned directly,
 * and helpers such as chooseOption and shown rely on it being set first. Profile uploads are
 * expected to land as a local file under filesDir/storage/profileImages, and the user document's
 * profileImage field is expected to hold that file's URI. user() reads the document back
 * synchronously by idling until the get task completes.
 */
package com.ralvivel.user.bottomNavigation.more

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralvivel.user.Games.Free
import com.ralvivel.user.R
import com.ralvivel.user.auth.MainActivity
import com.ralvivel.user.internet.Internet
import com.ralvivel.user.mintPlay.Four
import com.ralvivel.user.openTab
import com.ralvivel.user.soloPlayer.Solo
import com.ralvivel.user.twoPlayer.Two
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    /**
     * JUnit builds a new instance for each test, so every test signs in afresh and gets its own
     * uid and paths.
     */
    private val uid = signIn()
    private val userDoc = FirebaseFirestore.getInstance().collection("users").document(uid)
    /**
     * The expected destination of an uploaded picture; tests compare its bytes and its file URI
     * with the profileImage field.
     */
    private val stored = File(RuntimeEnvironment.getApplication().filesDir, "storage/profileImages/$uid.jpg")

    @Test
    fun showsNameAndUidFromTheUserDocumentAndCopiesTheUid() {
        // Merging keeps any fields the sign-in already wrote to the user document.
        userDoc.set(mapOf("name" to "Asha Rao", "appUid" to "48213590"), SetOptions.merge())
        val more = openMore().requireView()

        assertEquals("Asha Rao", text(more, R.id.txtName))
        assertEquals("UID: 48213590", text(more, R.id.txtUid))
        more.findViewById<View>(R.id.btnCopyUid).performClick()
        assertEquals("48213590", clipboard())
        assertEquals("UID copied", ShadowToast.getTextOfLatestToast())

        // Changing the name after the screen opened must still update it, so the screen has to
        // listen to the document rather than read it once.
        userDoc.set(mapOf("name" to "Asha R."), SetOptions.merge())
        idle()
        assertEquals("Asha R.", text(more, R.id.txtName))
    }

    @Test
    fun aPickedPictureIsUploadedAndSetAndRemoveClearsIt() {
        val activity = openMore().requireActivity()
        // Four known bytes stand in for the picked image so the stored file can be compared byte
        // for byte.
        val picked = File(activity.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

        chooseOption(R.id.optionGallery)
        // The gallery pick is started for a result; its intent is needed to route the fake result
        // back to the same request.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        assertTrue(stored.readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
        assertEquals(Uri.fromFile(stored).toString(), user().getString("profileImage"))

        chooseOption(R.id.optionRemove)
        idle()
        // Remove keeps the profileImage key with a null value rather than deleting the field, and
        // deletes the stored file.
        assertTrue(user().data!!.containsKey("profileImage"))
        assertNull(user().getString("profileImage"))
        assertFalse(stored.exists())
    }

    @Test
    fun anUploadThatEndsAfterTheScreenIsGoneStillSavesThePicture() {
        // The controller is kept so the activity can be destroyed while the upload is still
        // pending.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        more = controller.get().openTab(R.id.nav_more, "MORE")
        val picked = File(controller.get().cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(5, 6)) }
        chooseOption(R.id.optionGallery)
        val pick = shadowOf(controller.get()).nextStartedActivityForResult.intent
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // The activity is destroyed before idle lets the upload finish, so the write to the user
        // document must not depend on the screen still being alive.
        controller.pause().stop().destroy()
        idle()
        assertEquals(Uri.fromFile(stored).toString(), user().getString("profileImage"))
    }

    @Test
    fun cameraAsksForPermissionAndUploadsTheCapturedPhoto() {
        val activity = openMore().requireActivity()

        chooseOption(R.id.optionCamera)
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED, so the camera request is refused.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        idle()
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast())
        // Only permission requests were started so far, no camera.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .forEach { assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.intent.action) }

        // Granting at application level lets the second camera tap skip the permission request and
        // launch the capture directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        chooseOption(R.id.optionCamera)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera writes its photo where EXTRA_OUTPUT points and returns no data.
        @Suppress("DEPRECATION") val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Registers the bytes 9, 8 as the content behind the output URI, so the upload reads them
        // from there and not from the null result data.
        shadowOf(activity.contentResolver).registerInputStream(output, ByteArrayInputStream(byteArrayOf(9, 8)))
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        assertTrue(stored.readBytes().contentEquals(byteArrayOf(9, 8)))
        assertEquals(Uri.fromFile(stored).toString(), user().getString("profileImage"))
    }

    @Test
    fun eachRowOpensItsScreenWithoutTheBottomBarAndBackReturns() {
        val activity = openMore().requireActivity() as MainActivity
        val nav = activity.findViewById<View>(R.id.bottom_navigation)
        // Each row id is paired with the fragment class it must show; the loop opens each in turn
        // and comes back to More.
        val rows = listOf(R.id.practiceGames to Free::class.java, R.id.soloGames to Solo::class.java,
            R.id.twoPlayerGames to Two::class.java, R.id.mintPlay to Four::class.java,
            R.id.fst to Profile::class.java, R.id.history to Wallethistory::class.java,
            R.id.phistory to Redeem::class.java, R.id.thrd to Terms::class.java, R.id.third to Privacy::class.java,
            R.id.thirdd to Referral::class.java, R.id.thirds to Help::class.java)
        for ((row, screen) in rows) {
            more.requireView().findViewById<View>(row).performClick()
            idle()
            assertEquals(screen, shown(activity).javaClass)
            assertEquals(View.GONE, nav.visibility)

            // Back must return to the More fragment and make the bottom bar visible again before
            // the next row is tried.
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            assertTrue(shown(activity) is More)
            assertEquals(View.VISIBLE, nav.visibility)
        }
    }

    @Test
    fun internetSharingRowStartsTheSharingScreen() {
        val activity = openMore().requireActivity()
        more.requireView().findViewById<View>(R.id.inter).performClick()
        // The internet sharing row starts a separate Internet activity rather than swapping in a
        // fragment.
        assertEquals(Internet::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * lateinit, so calling chooseOption or reading more before a test assigns it throws.
     */
    private lateinit var more: Fragment

    /**
     * Every call builds a new MainActivity and replaces the stored fragment.
     */
    private fun openMore(): Fragment {
        more = Robolectric.buildActivity(MainActivity::class.java).setup().get().openTab(R.id.nav_more, "MORE")
        return more
    }

    /** Taps the profile picture and then [option] in its bottom sheet. */
    private fun chooseOption(option: Int) {
        more.requireView().findViewById<View>(R.id.imgProfile).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    /**
     * single fails the test when zero or several fragments are visible, so it also checks that
     * exactly one screen is on top.
     */
    private fun shown(activity: MainActivity) =
        activity.supportFragmentManager.fragments.single { it.isVisible }

    private fun text(root: View, id: Int) = root.findViewById<android.widget.TextView>(id).text.toString()

    /**
     * Reads the text of the first item of the primary clip; the !! fails when nothing was copied.
     */
    private fun clipboard() = (RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java))
        .primaryClip!!.getItemAt(0).text.toString()

    /**
     * The snapshot is captured by the success listener and idle lets the get complete; the !!
     * fails the test if the read never succeeded.
     */
    private fun user(): DocumentSnapshot {
        var snapshot: DocumentSnapshot? = null
        userDoc.get().addOnSuccessListener { snapshot = it }
        idle()
        return snapshot!!
    }
}
