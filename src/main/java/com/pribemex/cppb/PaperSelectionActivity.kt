/*
 * Lists three rows, two paper templates and an upgrade banner. NewsAdapter returns each row as an
 * array holding a drawable id plus either a layout id or a link string, and getView picks the row
 * layout by view type. Tapping a paper row opens PaperActivity with that layout id in the
 * paperLayout extra; tapping the banner image opens its link with ACTION_VIEW.
 */
package com.pribemex.cppb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds

class PaperSelectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paper_selection)
        supportActionBar?.hide()
        val lv = findViewById<ListView>(R.id.main_list)
        lv.adapter = NewsAdapter(this)
        MobileAds.initialize(this, getString(R.string.admob_app_id))
    }

    /**
     * Rows are fixed by position rather than by a backing list, so getCount, getItem and
     * getItemViewType have to change together when rows are added.
     */
    class NewsAdapter(val ctx: Context) : BaseAdapter() {
        override fun getItem(pos: Int): Any {
            when (pos) {
                0 -> return arrayOf(R.mipmap.p2, R.layout.p2)

                1 -> return arrayOf(R.mipmap.p4, R.layout.p4)

                2 -> return arrayOf<Any?>(
                    R.mipmap.upgrade,
                    "https://play.google.com/store/apps/details?id=com.example.paperpro")
            }
            // Reached only for positions outside 0 to 2, which a count of 3 never produces.
            return arrayOf<Any?>(R.mipmap.p1, "")
        }

        override fun getCount(): Int {
            return 3
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        /**
         * With two types, ListView keeps separate recycle pools, so a recycled view always has the
         * same layout as the row it is reused for.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }

        /**
         * Returned values must lie between 0 and getViewTypeCount minus 1, which is why imageRow
         * is 0 and paperRow is 1.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0, 1 -> paperRow
                2 -> imageRow
                else -> paperRow
            }
        }

        override fun getView(
            pos: Int, cv: View?,
            vg: ViewGroup?
        ): View {
            var convertView = cv
            if (convertView == null) {
                val inflater = LayoutInflater.from(ctx)
                convertView = inflater.inflate(
                    if (getItemViewType(pos) == paperRow) R.layout.main_list_row
                    else R.layout.upgrade_row, null
                )
            }
            // A recycled view keeps its old click listener, so a new one is set on every bind to
            // open the current row's layout.
            if (getItemViewType(pos) == paperRow) {
                val item = getItem(pos) as Array<*>
                val image = convertView?.findViewById<ImageView>(R.id.paper)
                image?.setImageResource(item[0] as Int)
                convertView?.setOnClickListener {
                    val i = Intent(ctx, PaperActivity::class.java)
                    i.putExtra(PaperActivity.paperLayout, item[1] as Int)
                    ctx.startActivity(i)
                }
            } else {
                val data = getItem(pos) as Array<*>
                val image = convertView?.findViewById<ImageView>(R.id.image)
                image?.setImageResource(data[0] as Int)
                image?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(data[1] as String)
                    ctx.startActivity(intent)
                    Log.i("url", data[1].toString())
                }
            }
            return convertView!!
        }

        companion object {
            private const val paperRow = 1
            private const val imageRow = 0
        }
    }
}
