/*
 * Hosts a CustomUI for the activity's lifetime: created in onCreate, destroyed in onDestroy, and
 * consulted on back presses.
 */
package jala.chicken.clipart.launcher

import android.app.Activity
import android.os.Bundle
import io.theme.launcher.CustomUI

class CustomActivity : Activity() {

    private lateinit var ui: CustomUI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ui = CustomUI(this, savedInstanceState)
    }

    override fun onDestroy() {
        ui.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When canGoBack returns false, the back press is ignored and the activity stays open.
        if (ui.canGoBack())
            super.onBackPressed()
    }

}
