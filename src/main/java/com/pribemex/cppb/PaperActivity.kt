/*
 * Lets the user fill a paper layout with a title and a cropped photo, then share a PNG of the
 * whole screen after watching a rewarded ad. onCreate inflates the layout id from the paperLayout
 * extra and wires three taps: the title opens a text dialog, the image starts a gallery pick, and
 * the share view leads through a permission check, an ad confirmation and ad loading. A picked
 * image comes back to onActivityResult and goes to the crop screen; the crop result is decoded and
 * written to imgFile on a worker thread. Sharing starts only from onRewardedAdClosed, and only
 * after onUserEarnedReward has set rewardEarned.
 */
package com.pribemex.cppb

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PaperActivity : AppCompatActivity() {
    /**
     * Container that convertToBitmapAndShare draws into the shared image; its current width and
     * height set the bitmap size, so it must already be laid out when sharing starts.
     */
    private var root: ViewGroup? = null

    private var title: TextView? = null

    /**
     * Tapping it starts the gallery pick, and its measured width and height become the crop aspect
     * ratio in onActivityResult.
     */
    var image: ImageView? = null

    private var share: View? = null

    /**
     * Hint text that is hidden once a cropped image starts loading and is not shown again.
     */
    private var textLoadImage: TextView? = null
    /**
     * Shown while a bitmap is written on a worker thread and hidden again from the UI thread.
     */
    var prog: ProgressBar? = null

    /**
     * Request code that routes the gallery chooser result to the crop step in onActivityResult.
     */
    private val pickPhotoFromGallery = 3

    /**
     * File name in the external storage root where each cropped photo is saved, overwriting the
     * previous one.
     */
    private val Pic = "pic_crea_prima.png"
    /**
     * File name for the rendered screen; each share overwrites the previous file.
     */
    val SharePic = "share_crea_prima.png"
    /**
     * Assigned in pickImageFromGallery before the chooser opens, so it is null until the first
     * pick and is the write target for every later crop result.
     */
    var imgFile: File? = null

    /**
     * Defaults to p5 and is replaced in onCreate when the intent carries extras.
     */
    private var layoutId = R.layout.p5
    /**
     * Both storage permissions are checked and requested together by requestPermission.
     */
    private val PERMS = arrayOf(

        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    private val PERMISSION_REQUEST_CODE = 1
    /**
     * Intent extra key under which PaperSelectionActivity passes the layout resource id to
     * inflate.
     */
    companion object {
        val paperLayout = "paper_layout"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The ads SDK is initialized with the app id from resources before any rewarded ad is
        // requested in loadAds.
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        super.onCreate(savedInstanceState)
        if (intent.extras != null) {
            // getIntExtra also falls back to p5, so extras without this key still give the default
            // layout.
            layoutId = intent.getIntExtra(paperLayout, R.layout.p5)
        }
        setContentView(layoutId)
        supportActionBar?.hide()
        root = findViewById(R.id.root)
        title = findViewById(R.id.title)
        title?.setOnClickListener {
            showEditTitleDialog()
        }

        image = findViewById(R.id.image)
        image?.setOnClickListener {
            pickImageFromGallery()
        }

        textLoadImage = findViewById(R.id.text_load_image)
        prog = findViewById(R.id.prog)
        share = findViewById(R.id.share)
        // Sharing is gated twice: storage permission must already be held, then the user must
        // agree to watch an ad; if permission is missing, only the request is made and the user
        // must tap again after granting.
        share?.setOnClickListener{
            if(requestPermission())
                confirmVideoAds()
        }
    }

    /**
     * Returns true only when every entry of PERMS is granted. At the first missing one it requests
     * all of PERMS together with request code PERMISSION_REQUEST_CODE (1) and returns false.
     */
    private fun requestPermission(): Boolean {
        for (perm in PERMS)
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, PERMS, PERMISSION_REQUEST_CODE)
                return false
            }
        return true
    }

    /**
     * Wraps an empty EditText in a LinearLayout inside a dialog; OK copies the typed text into
     * title, so OK with nothing typed clears it, and Cancel leaves it unchanged.
     */
    private fun showEditTitleDialog() {
        val cont = LinearLayout(this)
        val titleInput = EditText(this)
        titleInput.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        cont.addView(titleInput)
        AlertDialog.Builder(this).setTitle(R.string.enter_title).setView(cont)
            .setPositiveButton(R.string.ok) { _, _ ->
                title?.text = titleInput.text.toString()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Opens the chooser only when storage permission is held; imgFile is fixed first so the later
     * crop result has a destination, and any exception while building or starting the chooser is
     * shown as a toast with its message.
     */
    private fun pickImageFromGallery() {
        try {
            if(requestPermission()) {
                imgFile = File(Environment.getExternalStorageDirectory(), Pic)
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.pick_photo)),
                    pickPhotoFromGallery
                )
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides the share view while root is drawn so it is left out of the image, then writes the PNG
     * on a worker thread and opens a share chooser. The bitmap uses four bytes per pixel, so a
     * 1080 by 1920 root gives 1080 × 1920 × 4 = 8,294,400 bytes in memory.
     */
    private fun convertToBitmapAndShare() {
        share?.visibility = View.INVISIBLE
        val bitmap = Bitmap
            .createBitmap(root!!.width, root!!.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root?.draw(canvas)
        // Detaches the bitmap from the canvas once drawing is done; the worker thread below still
        // compresses that bitmap.
        canvas.setBitmap(null)
        share?.visibility = View.VISIBLE
        prog?.visibility = View.VISIBLE
        object : Thread() {
            override fun run() {
                val file = File(Environment.getExternalStorageDirectory(), SharePic)
                FileOutputStream(file).use {
                    // PNG is lossless, so the quality value 80 does not change the output.
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG, 80,
                        it
                    )
                }
                // The intent is built back on the UI thread only after use has written and closed
                // the file.
                runOnUiThread {
                    prog?.visibility = View.INVISIBLE
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/png"
                    // Below Android 7.0 a file Uri is passed directly; from N on, apps targeting N
                    // or higher throw FileUriExposedException for such a Uri, so the file is
                    // exposed through the FileProvider with authority packageName.fileprovider.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        intent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.fromFile(file)
                        )
                    else
                        intent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                applicationContext, "$packageName.fileprovider", file
                            )
                        )
                    startActivity(
                        Intent.createChooser(intent, getString(R.string.share_image))
                    )
                }
            }
        }.start()
    }

    /**
     * Yes starts loadAds; No finishes the activity and discards the edited paper.
     */
    private fun confirmVideoAds() {
        android.app.AlertDialog.Builder(this).setMessage(R.string.watch_ad_confirmation)
            .setPositiveButton(R.string.yes) { _, _ ->
                loadAds()
            }
            .setNegativeButton(R.string.no) { _, _ ->
                finish()
            }.show()
    }

    /**
     * Assigned at the start of each loadAds call, before any callback that reads it can fire.
     */
    private lateinit var rewardedAd: RewardedAd
    /**
     * Only onUserEarnedReward writes it and it is never reset, so after one reward every later ad
     * close also shares.
     */
    private var rewardEarned = false

    /**
     * Shows AdLoaderInfo, requests a rewarded ad and, once loaded, shows it with adCallback. The
     * loader dialog is dismissed on load or on load failure; a load failure leaves the activity
     * open with nothing shared.
     */
    fun loadAds() {
        val ctx = this
        val adDiag =
            AdLoaderInfo(ctx)
        adDiag.show()
        rewardedAd = RewardedAd(ctx, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() { }
            // Closing the ad without a reward ends the activity; closing it after a reward renders
            // and shares the paper.
            override fun onRewardedAdClosed() {
                if (!rewardEarned) finish()
                if (rewardEarned) {
                    adDiag.dismiss()
                    convertToBitmapAndShare()
                }
            }//close
            override fun onUserEarnedReward(reward: RewardItem) {
                rewardEarned = true
            }//yes we did earn reward!
            override fun onRewardedAdFailedToShow(errorCode: Int) { }//disaster!
        }
        val loadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                rewardedAd.show(ctx, adCallback)
                adDiag.dismiss()
            }
            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                adDiag.dismiss()
            }//disaster!
        }
        // Starts the asynchronous load; its outcome arrives through loadCallback.
        rewardedAd.loadAd(AdRequest.Builder().build(), loadCallback)
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results from the chooser and from the crop screen both stop here.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == pickPhotoFromGallery) {
            if (resultCode == Activity.RESULT_OK) {
                // Opens the cropper on the picked Uri with a frame matching the ImageView's pixel
                // size, so a 600 by 400 view gives a 3:2 frame; the crop comes back under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data?.data)
                    .setAspectRatio(image!!.width, image!!.height)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this)
            }
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = CropImage.getActivityResult(data)
                val uri = result.uri
                // The progress bar shows and the hint hides before the background decode starts.
                prog?.visibility = View.VISIBLE
                textLoadImage?.visibility = View.INVISIBLE
                // Decodes the cropped Uri off the UI thread, saves it as PNG to imgFile, then
                // shows it in image; an IOException is reported as a toast instead.
                object : Thread() {
                    override fun run() {
                        try {
                            val bitmap = MediaStore.Images.Media
                                .getBitmap(contentResolver, uri)
                            // This writes to the file chosen when the gallery pick began,
                            // replacing the previous crop.
                            FileOutputStream(imgFile).use {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                            }
                            runOnUiThread {
                                image?.setImageBitmap(bitmap)
                                prog?.visibility = View.INVISIBLE
                            }
                        } catch (e: IOException) {
                            runOnUiThread {
                                Toast.makeText(applicationContext, e.message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }.start()
            }
        }
    }
}
