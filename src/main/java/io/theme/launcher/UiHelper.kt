/*
 * Holds the screen's shared UI actions: toolbar and popup-menu handlers, hand-off to a launcher
 * app, store links and the rate-prompt schedule. A private SharedPreferences file ties them
 * together. apply stamps ATime when a launcher opens, showAlert stamps VIEWTIME when the prompt
 * appears, and the rate actions stamp RTime and bump RCount. init reads all four values to decide
 * whether the prompt is due. MAIN_P and MAIN_C must be filled before apply can open the launcher.
 */
package io.theme.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu
import androidx.core.net.toUri

internal object UiHelper {

    /**
     * Package and class of the launcher activity that apply opens; a null or blank MAIN_P makes
     * apply show an error dialog instead.
     */
    internal var MAIN_P: String? = ""
    internal var MAIN_C: String? = ""

    private const val PName = "Pref_jala.chicken.clipart.launcher"
    private const val VIEWTIME = "VIEWTIME"
    private const val ATime = "ATime"
    private const val RCount = "RCount"
    private const val RTime = "RTime"

    // Wires the toolbar buttons and tells whether the rate prompt is due
    internal fun init(activity: Activity): Boolean {

        activity.findViewById<ImageButton>(R.id.more).setOnClickListener {
            activity.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/developer?id=Sample+Studio".toUri()
                    )
            )
        }
        // Same chooser as share(); a missing handler is silently ignored.
        activity.findViewById<ImageButton>(R.id.share).setOnClickListener {
            try {
                val message = activity.getString(R.string.share, activity.packageName)
                val chooser = Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, message), "Share using..."
                )
                activity.startActivity(chooser)
            } catch (e: Exception) {

            }
        }
        activity.findViewById<ImageButton>(R.id.policy).setOnClickListener {
            try {
                activity.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                "https://policy.example/privacy".toUri()
                        )
                )
            } catch (e: Exception) {

            }

        }
        // Values missing from preferences read as 0, so before any apply, ATime equals VIEWTIME
        // and the prompt is never due.
        val sp = activity.getSharedPreferences(PName, Context.MODE_PRIVATE)
        val applyTime = sp.getLong(ATime, 0L)
        val rateTime = sp.getLong(RTime, 0L)
        val viewTime = sp.getLong(VIEWTIME, 0L)
        var due = false
        val rateCount = sp.getInt(RCount, 0)
        // ATime after VIEWTIME means a launcher was opened since the prompt last showed. The wait
        // since the last rate is 15 minutes while RCount is 3 or less, then RCount × 5 hours, e.g.
        // 20 hours for RCount 4. The prompt also needs 5 minutes since it last showed.
        if (applyTime > viewTime) {
            var rateWait = DateUtils.MINUTE_IN_MILLIS*15
            if (rateCount > 3) {
                rateWait = rateCount * 5 * DateUtils.HOUR_IN_MILLIS
            }
            if (System.currentTimeMillis() - rateTime > rateWait && System.currentTimeMillis() - viewTime > 5 * DateUtils.MINUTE_IN_MILLIS) {
                due = true
            }
        }
        return due
    }

    internal fun showAlert(activity: Activity) {
        // VIEWTIME is stamped before the dialog shows, so init stays false until apply stamps a
        // newer ATime, whether or not the user rates.
        activity.getSharedPreferences(PName, Context.MODE_PRIVATE).edit()
                .putLong(VIEWTIME, System.currentTimeMillis()).apply()
        AlertDialog.Builder(activity).setTitle(R.string.rate)
                .setMessage(R.string.mesg)
                .setPositiveButton(
                        R.string.btn_
                ) { _, _ ->
                    val sp = activity.getSharedPreferences(
                            PName,
                            Context.MODE_PRIVATE
                    )
                    // Rating stamps RTime and raises RCount, which lengthens the wait init applies
                    // next time.
                    sp.edit().putLong(RTime, System.currentTimeMillis())
                            .putInt(RCount, sp.getInt(RCount, 0) + 1).apply()
                    toUrl(activity, activity.packageName)
                }.setNegativeButton(android.R.string.cancel, null).create().show()
    }


    /**
     * Same bookkeeping as the dialog's rate button, but it opens the store page directly.
     */
    fun rateFromPopup(ac: Activity) {
        val sp = ac.getSharedPreferences(PName, Context.MODE_PRIVATE)
        sp.edit().putLong(RTime, System.currentTimeMillis())
                .putInt(RCount, sp.getInt(RCount, 0) + 1).apply()
        toUrl(ac, ac.packageName)
    }

    internal fun apply(activity: Activity, v: CustomUI) {
        if (MAIN_P.isNullOrBlank()) {
            // With no launcher data, a true checkInternet shows a plain error; otherwise the retry
            // button calls v.load().
            if (checkInternet(activity)) {
                AlertDialog.Builder(activity).setTitle(R.string.error)
                    .setMessage(R.string.no_error).setPositiveButton(android.R.string.ok,null).create().show()
            }else{
                AlertDialog.Builder(activity).setTitle(R.string.error)
                    .setMessage(R.string.no_internet).setPositiveButton(R.string.retyr){dialog, which ->
                        v.load()
                    }.setNegativeButton(android.R.string.cancel,null).create().show()
            }

        }else {
            // The isNullOrBlank check above guarantees a non-null value here.
            val launcherPackage = MAIN_P!!
            if (activity.isInstalled(launcherPackage)) {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    // MAIN_C is asserted non-null here; a null throws, and the catch below shows an
                    // error for it, as for launch failures.
                    i.setClassName(launcherPackage, MAIN_C!!)
                    // The launcher receives this app's package name in the "package" extra.
                    i.putExtra("package", activity.packageName)
                    activity.startActivity(i)
                    val sp = activity.getSharedPreferences(
                            PName,
                            Context.MODE_PRIVATE
                    )
                    // ATime is written only after startActivity returns, so a failed launch never
                    // makes the rate prompt due.
                    sp.edit().putLong(ATime, System.currentTimeMillis()).apply()
                } catch (e: Exception) {
                    AlertDialog.Builder(activity).setTitle(R.string.error)
                        .setMessage(R.string.no_open).setPositiveButton(android.R.string.ok, null).create().show()
                }
            } else {
                // Launcher not installed: the yes button opens that package's store page through
                // toUrl.
                AlertDialog.Builder(activity).setTitle(R.string.no_launhcer)
                        .setMessage(R.string.no_l)
                        .setPositiveButton(R.string.yes) { d, _ -> toUrl(activity, launcherPackage) }
                        .setNegativeButton(R.string.no, null).create().show()
            }
        }
    }

    /**
     * Tries the market: scheme first; if starting it throws, as when no store app handles it, the
     * web details page is opened instead.
     */
    internal fun toUrl(activity: Activity, pack: String) {
        try {
            activity.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            "market://details?id=$pack".toUri()
                    )
            )
        } catch (e: Exception) {
            activity.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=$pack".toUri()
                    )
            )
        }

    }

    fun showMenu(activity: Activity, v: View) {
        val p = PopupMenu(activity, v)
        p.menu.add(1, 1, 1, R.string.menu_rate)
        p.menu.add(1, 2, 1, R.string.menu_delete)
        // Item 1 rates with bookkeeping and item 2 starts uninstalling this app; the listener
        // returns false for both.
        p.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> rateFromPopup(activity)
                2 -> delete(activity)
            }
            false
        }
        p.show()
    }

    /**
     * Opens the store page without touching RTime or RCount, unlike rateFromPopup.
     */
    fun rate(activity: Activity) {
        val packageName = activity.packageName
        toUrl(activity, packageName)
    }

    fun share(activity: Activity) {
        try {
            val message = activity.getString(R.string.share, activity.packageName)
            val chooser = Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message), "Share using..."
            )
            activity.startActivity(chooser)
        } catch (e: Exception) {

        }
    }

    /**
     * ACTION_DELETE on a package: URI asks the system to uninstall this app; exceptions are
     * ignored.
     */
    fun delete(activity: Activity) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_DELETE,
                    "package:${activity.packageName}".toUri()
                )
            )
        } catch (e: Exception) {

        }
    }

    /**
     * Same privacy page as the toolbar policy button; start failures are ignored.
     */
    fun policy(activity: Activity) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "https://policy.example/privacy".toUri()
                )
            )
        } catch (e: Exception) {

        }
    }
}
