/*
 * Small helpers for dp-to-pixel conversion, package presence and connectivity.
 */
package io.theme.launcher

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager

/**
 * Uses the system density, not a context's, and returns a Float: 16 dp at density 2 gives 32.0.
 */
internal fun toPx(dp: Int) = dp * Resources.getSystem().displayMetrics.density

internal fun Context.isInstalled(packageName: String) = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * With no active network the safe call yields null, which == true turns into false.
 */
@Suppress("DEPRECATION")
internal fun checkInternet(context: Context) =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
