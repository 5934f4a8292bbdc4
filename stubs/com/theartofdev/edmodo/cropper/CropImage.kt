/*
 * Small working replacement for the image cropper library, which is not served here: the members
 * that the app calls. CropImageActivity has no screen of its own: it crops the largest centred area
 * of the asked aspect ratio at once, writes it as PNG to the app's cache and hands its Uri back
 * with RESULT_OK.
 */
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

import java.io.File
import java.io.FileOutputStream

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 10
    const val ASPECT_RATIO_X = "aspect_ratio_x"
    const val ASPECT_RATIO_Y = "aspect_ratio_y"

    fun activity(uri: Uri?) = ActivityBuilder(uri)

    /**
     * This stub takes the Uri from the intent's data, while the library reads a parcelled result
     * from an extra of the intent.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(data?.data)

    class ActivityBuilder(private val uri: Uri?) {
        private var aspectRatioX = 1
        private var aspectRatioY = 1

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): ActivityBuilder {
            this.aspectRatioX = aspectRatioX
            this.aspectRatioY = aspectRatioY
            return this
        }

        // There is no crop screen, so there are no guidelines to show.
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java).setData(uri)
                .putExtra(ASPECT_RATIO_X, aspectRatioX)
                .putExtra(ASPECT_RATIO_Y, aspectRatioY)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri?)
}

class CropImageView {
    enum class Guidelines { ON }
}

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = contentResolver.openInputStream(intent.data!!).use {
            BitmapFactory.decodeStream(it)
        }
        val ratioX = intent.getIntExtra(CropImage.ASPECT_RATIO_X, 1)
        val ratioY = intent.getIntExtra(CropImage.ASPECT_RATIO_Y, 1)
        var width = source.width
        var height = width * ratioY / ratioX
        if (height > source.height) {
            height = source.height
            width = height * ratioX / ratioY
        }
        val cropped = Bitmap.createBitmap(
            source, (source.width - width) / 2, (source.height - height) / 2, width, height
        )
        val file = File(cacheDir, "cropped.png")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }
}
