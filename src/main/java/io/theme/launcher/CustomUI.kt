/*
 * Sets the activity's layout, fills a horizontal pager with three preview images shown in Sc
 * views, and wires the menu and apply buttons to UiHelper. The constructor asks UiHelper.init
 * whether to show its alert, then starts load(). load() reads a JSON config on a background thread
 * and writes MAIN_P and MAIN_C back on the UI thread. destroy() is the teardown: it sets a flag
 * that load's UI-thread block checks and drops the current connection. canGoBack() lets the back
 * key step through pages before leaving.
 */
package io.theme.launcher

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Builds the theme's one screen and loads the launcher config that Apply opens.
 */
class CustomUI(private val activity: Activity, savedInstanceState: Bundle?) {

    /**
     * Page order follows this array, and both getItemCount and onBindViewHolder index it, so
     * adding a drawable here adds a page.
     */
    private val previews = intArrayOf(R.drawable.preview1, R.drawable.preview2, R.drawable.preview3)
    private val pager: ViewPager2
    /**
     * Holds only the latest load()'s connection; a second load replaces it without disconnecting
     * the earlier one.
     */
    private var connection: HttpURLConnection? = null
    private var destroyed = false

    init {
        activity.setContentView(R.layout.custom)
        pager = activity.findViewById(R.id.pager)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = previews.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // Each page centers one Sc that fills the height and sizes its own width;
                    // onBindViewHolder relies on it being child 0.
                    addView(Sc(context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                ((holder.itemView as ViewGroup).getChildAt(0) as Sc).setImageResource(previews[position])
            }
        }
        pager.setPageTransformer(Transformer(ViewPager2.ORIENTATION_HORIZONTAL, 0.6F, 15F, 0.5F, 24F))
        activity.findViewById<View>(R.id.menu).setOnClickListener { UiHelper.showMenu(activity, it) }
        activity.findViewById<View>(R.id.apply).setOnClickListener { UiHelper.apply(activity, this) }
        // The alert appears only when UiHelper.init returns true; load() runs either way.
        if (UiHelper.init(activity))
            UiHelper.showAlert(activity)
        load()
    }

    // Fetches {"package": ..., "class": ...} off the UI thread; a failed fetch leaves MAIN_P and MAIN_C as they were.
    fun load() {
        // openConnection does not touch the network yet, so it can run on this thread; keeping it
        // in the field lets destroy() cut off a read still in progress.
        val c = URL(activity.getString(R.string.config_url)).openConnection() as HttpURLConnection
        connection = c
        thread {
            try {
                // An HTTP error status such as 404 makes inputStream throw, so the catch runs and
                // the finally still disconnects.
                val config = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                activity.runOnUiThread {
                    // The flag is read inside the UI-thread block, so a response that finished
                    // reading before destroy() but is delivered after it is dropped.
                    if (!destroyed) {
                        UiHelper.MAIN_P = config.getString("package")
                        UiHelper.MAIN_C = config.getString("class")
                    }
                }
            } catch (e: Exception) {
            } finally {
                c.disconnect()
            }
        }
    }

    fun destroy() {
        destroyed = true
        connection?.disconnect()
    }

    /**
     * Returns true on the first page so the caller may leave; otherwise steps back one page and
     * returns false, so page 2 becomes 1.
     */
    fun canGoBack(): Boolean {
        if (pager.currentItem == 0)
            return true
        pager.currentItem = pager.currentItem - 1
        return false
    }
}
