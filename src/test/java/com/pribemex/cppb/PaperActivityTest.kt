/*
 * Drives PaperActivity under Robolectric and checks the results. Each test taps its views, answers
 * its dialogs or feeds results into its onActivityResult. It then checks the views, the intents
 * the activity started and the files it wrote to external storage. The picture and share flows act
 * only once both storage permissions are granted, so those tests call grantStorage first. Work the
 * activity finishes off the main thread is awaited with idleUntil, and native graphics mode makes
 * bitmaps real, so that decoded sizes and pixels can be compared.
 */
package com.pribemex.cppb

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaperActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance of the class for every test, so each test gets its own activity,
     * already taken through create, start and resume by setup().
     */
    private val activity = Robolectric.buildActivity(PaperActivity::class.java).setup().get()
    /**
     * The shadow records the intents the activity starts and its permission requests;
     * nextStartedActivity hands them out one at a time and removes each one it returns.
     */
    private val shadow = shadowOf(activity)

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    /** Runs the main looper until what the activity's worker thread posts back has happened. */
    private fun idleUntil(done: () -> Boolean) {
        // Waits up to 500 rounds with a 10 ms sleep in each, about five seconds, before the test
        // fails.
        repeat(500) {
            // idle runs only what has been posted so far; the sleep that follows gives the worker
            // thread time to post the rest.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun grantStorage() = shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    private fun editTitle(text: String, button: Int) {
        tap(R.id.title)
        // This assumes the title tap opened an AlertDialog; the cast throws if the latest dialog
        // is of another kind.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // single() fails unless the dialog holds exactly one EditText among its focusable views.
        dialog.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText(text)
        dialog.getButton(button).performClick()
        // Runs what the button click posted, so the title has its new text before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun okPutsTheTypedTitleAndCancelKeepsIt() {
        val title = activity.findViewById<TextView>(R.id.title)
        editTitle("Summer", BUTTON_POSITIVE)
        assertEquals("Summer", title.text.toString())
        // Cancel after typing Winter must leave the Summer set before.
        editTitle("Winter", BUTTON_NEGATIVE)
        assertEquals("Summer", title.text.toString())
    }

    @Test
    fun withAStoragePermissionMissingTapsOnlyAskForBoth() {
        // Only write access is granted, so read access is still missing.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        tap(R.id.image)
        tap(R.id.share)
        // No dialog means the share tap did not reach the ad question.
        assertNull(ShadowDialog.getLatestDialog())
        assertArrayEquals(
            arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            shadow.lastRequestedPermission.requestedPermissions
        )
        // Robolectric records a permission request as a started activity with this action; the
        // null that follows shows that neither tap started anything else, such as a picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.nextStartedActivity.action)
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun pickedPhotoIsCroppedToThePictureSavedAndShown() {
        grantStorage()
        tap(R.id.image)
        // The image tap starts a chooser, and the pick intent itself travels inside it as
        // EXTRA_INTENT.
        val chooser = shadow.nextStartedActivityForResult.intent
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        val photo = File(app.cacheDir, "photo.png")
        FileOutputStream(photo).use {
            // A 600 by 200 PNG, whose height limits the crop for any ratio up to 3:1.
            Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Returns the file as the picker's result, which makes the activity start the cropper.
        shadow.receiveResult(chooser, RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = shadow.nextStartedActivityForResult.intent
        // The stub CropImageActivity crops at once in onCreate, leaving its result code and intent
        // on its shadow.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get())
        val cropped = BitmapFactory.decodeFile(cropper.resultIntent.data!!.path)
        val image = activity.findViewById<ImageView>(R.id.image)
        assertEquals(200, cropped.height)
        // The crop ratio must follow the image view's width to height. For a 900 by 300 view the
        // cropper keeps the full height of 200 and takes 200 * 900 / 300 = 600 in width. This
        // holds only while the view is no wider than 3:1.
        assertEquals(200 * image.width / image.height, cropped.width)

        // Returning the crop makes the activity save and show the picture off the main thread, so
        // the test waits for the drawable.
        shadow.receiveResult(crop, cropper.resultCode, cropper.resultIntent)
        idleUntil { image.drawable != null }
        assertNotNull(BitmapFactory.decodeFile(File(Environment.getExternalStorageDirectory(), "pic_crea_prima.png").path))
        // The load-image hint is hidden once a picture is shown.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.text_load_image).visibility)
    }

    @Test
    fun cancelledPickOrCropChangesNothing() {
        // Both results carry RESULT_CANCELED and no data, so the activity must start no cropper
        // and leave the image and its hint as they were.
        shadow.callOnActivityResult(3, RESULT_CANCELED, null)
        shadow.callOnActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadow.nextStartedActivity)
        assertNull(activity.findViewById<ImageView>(R.id.image).drawable)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_load_image).visibility)
    }

    private fun answerTheAdQuestion(button: Int) {
        grantStorage()
        tap(R.id.share)
        // With storage granted, the share tap asks the ad question in an AlertDialog, and this
        // clicks the given answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    }

    @Test
    fun sharesASnapshotOfThePaperAfterTheAd() {
        answerTheAdQuestion(BUTTON_POSITIVE)
        // The stub ad loads on the main looper and grants its reward at once; the snapshot is then
        // taken off the main thread, so the test waits for the started intent.
        idleUntil { shadow.peekNextStartedActivity() != null }
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // This content Uri must name the same file that is read back from external storage below.
        assertEquals(
            Uri.parse("content://com.pribemex.cppb.fileprovider/external/share_crea_prima.png"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        )
        val snapshot = BitmapFactory.decodeFile(File(Environment.getExternalStorageDirectory(), "share_crea_prima.png").path)
        val share = activity.findViewById<View>(R.id.share)
        // The snapshot is of the root view at its full width.
        assertEquals(activity.findViewById<View>(R.id.root).width, snapshot.width)
        // p5's background where the share control stands: it was hidden while drawn, and is back.
        assertEquals(0xFFDDF5D5.toInt(), snapshot.getPixel(share.left + share.width / 2, share.top + share.height / 2))
        assertEquals(View.VISIBLE, share.visibility)
    }

    @Test
    fun noClosesThePaper() {
        // Answering no must finish the activity without starting any other.
        answerTheAdQuestion(BUTTON_NEGATIVE)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertNull(shadow.nextStartedActivity)
    }
}
