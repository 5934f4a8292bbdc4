/*
 * Checks the paper list screen. It must show two paper previews and an upgrade banner, and a tap
 * on a paper starts PaperActivity with an intent that gives it a different background from a plain
 * start. A tap on the banner opens a store page with ACTION_VIEW, and the adapter's view types run
 * from zero with none left unused.
 */
package com.pribemex.cppb

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaperSelectionActivityTest {
    private val activity = Robolectric.buildActivity(PaperSelectionActivity::class.java).setup().get()
    private val list = activity.findViewById<ListView>(R.id.main_list)

    private fun row(pos: Int): View {
        // Idling first lets the ListView lay out its rows; getChildAt counts only children on
        // screen, so a position matches its row only while all three fit.
        shadowOf(Looper.getMainLooper()).idle()
        return list.getChildAt(pos)
    }

    private fun shownImage(pos: Int, id: Int) =
        shadowOf(row(pos).findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun listShowsBothPreviewsAndTheUpgradeBanner() {
        assertEquals(3, list.childCount)
        assertEquals(R.mipmap.p2, shownImage(0, R.id.paper))
        assertEquals(R.mipmap.p4, shownImage(1, R.id.paper))
        assertEquals(R.mipmap.upgrade, shownImage(2, R.id.image))
    }

    @Test
    fun tappingAPaperOpensItsLayout() {
        row(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PaperActivity::class.java.name, intent.component?.className)
        // The intent from the tapped row is handed to a new PaperActivity, and its root background
        // is compared with that of one started with no intent.
        val paper = Robolectric.buildActivity(PaperActivity::class.java, intent).setup().get()
        assertEquals(0xFFD6ECFF.toInt(), (paper.findViewById<View>(R.id.root).background as ColorDrawable).color)
        val plain = Robolectric.buildActivity(PaperActivity::class.java).setup().get()
        assertEquals(0xFFDDF5D5.toInt(), (plain.findViewById<View>(R.id.root).background as ColorDrawable).color)
    }

    @Test
    fun tappingTheBannerOpensTheStorePage() {
        row(2).findViewById<ImageView>(R.id.image).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.paperpro"), intent.data)
    }

    @Test
    fun everyRowTypeHasItsOwnRecyclePool() {
        val adapter = list.adapter
        val types = (0 until adapter.count).map { adapter.getItemViewType(it) }.toSet()
        // ListView expects each view type to lie in 0 until viewTypeCount; these two checks also
        // require every type to be used.
        assertEquals(types.size, adapter.viewTypeCount)
        assertEquals((0 until adapter.viewTypeCount).toSet(), types)
    }
}
