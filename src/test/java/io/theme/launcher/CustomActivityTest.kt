/*
 * Robolectric tests that drive CustomActivity and check the CustomUI screen and UiHelper flows
 * through clicks, started intents, dialogs and stored preferences. A local HttpServer serves
 * stubs/launcher.json so that config loading can be seen through UiHelper.MAIN_P and MAIN_C. Those
 * statics outlive each test, so they are blanked before every test, and the server is stopped
 * after it to free the fixed port. The await helper idles the main looper between sleeps, because
 * load() delivers its result through runOnUiThread.
 */
package io.theme.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.sun.net.httpserver.HttpServer
import jala.chicken.clipart.launcher.CustomActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CustomActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same preferences file whose ATime, RTime, RCount and VIEWTIME keys the rate-prompt tests set
     * and read back.
     */
    private val prefs = app.getSharedPreferences("Pref_jala.chicken.clipart.launcher", Context.MODE_PRIVATE)
    private val store = "market://details?id=jala.chicken.clipart.launcher"
    private var server: HttpServer? = null
    private val requests = AtomicInteger()
    /**
     * Volatile because the test thread changes it while the server thread reads it; one test
     * switches from 404 to 200 mid-run.
     */
    @Volatile private var status = 200
    @Volatile private var held = false
    /**
     * One-shot latch: when held is set, the handler blocks until countDown, so a test can delay
     * the response past destroy.
     */
    private val hold = CountDownLatch(1)

    @Before
    fun reset() {
        UiHelper.MAIN_P = ""
        UiHelper.MAIN_C = ""
    }

    @After
    fun stop() {
        server?.stop(0)
    }

    // Serves stubs/launcher.json at the config_url setting, with the given status.
    private fun serve() {
        server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
            createContext("/launcher.json") { exchange ->
                if (held) hold.await()
                val body = File("stubs/launcher.json").readBytes()
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                // Counted only after the body is written, so a count of 1 means one full response,
                // even a 404, has been sent.
                requests.incrementAndGet()
            }
            start()
        }
    }

    /**
     * setup() runs create, start and resume, so CustomUI is built and load() has started when this
     * returns.
     */
    private fun launch() = Robolectric.buildActivity(
        CustomActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup()

    /**
     * Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
     * posted UI-thread work runs before done() is checked.
     */
    private fun await(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * Works because reset() blanks MAIN_P, so only a delivered config makes it non-blank.
     */
    private fun awaitConfig() = await { !UiHelper.MAIN_P.isNullOrBlank() }

    /**
     * The package name matches the component the stub config leads Apply to launch.
     */
    private fun installLauncher() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.launcher" })

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Each call takes the next started intent off the shadow's queue, so consecutive calls read
     * consecutive launches.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    private fun clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun startsWithPreviewsButtonsAndConfig() {
        serve()
        val a = launch().get()
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        // Three pages, one per preview drawable, and the first bound page already holds an image.
        assertEquals(3, pager.adapter!!.itemCount)
        val page = (pager.getChildAt(0) as RecyclerView).getChildAt(0) as ViewGroup
        assertNotNull((page.getChildAt(0) as Sc).drawable)
        for (id in intArrayOf(R.id.more, R.id.share, R.id.policy, R.id.menu, R.id.apply))
            assertTrue(a.findViewById<View>(id).isShown)
        awaitConfig()
        assertEquals("com.example.launcher.ThemeActivity", UiHelper.MAIN_C)
    }

    @Test
    fun toolbarOpensMoreAppsShareAndPolicy() {
        val a = launch().get()
        a.click(R.id.more)
        assertTrue(a.started().dataString!!.startsWith("https://play.google.com/store/apps/developer?id="))
        a.click(R.id.share)
        val shared = a.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(a.packageName))
        a.click(R.id.policy)
        assertEquals("https://policy.example/privacy", a.started().dataString)
    }

    @Test
    fun menuRatesAndUninstalls() {
        val a = launch().get()
        a.click(R.id.menu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val listener = shadowOf(popup).onMenuItemClickListener
        // Item 1 is rate and item 2 is uninstall; rating opens the store and bumps RCount to 1.
        listener.onMenuItemClick(popup.menu.findItem(1))
        assertEquals(store, a.started().dataString)
        assertEquals(1, prefs.getInt("RCount", 0))
        listener.onMenuItemClick(popup.menu.findItem(2))
        val delete = a.started()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:" + a.packageName, delete.dataString)
    }

    @Test
    fun ratePromptShowsWhenDueAndRecordsTheRate() {
        // On the first launch ATime is unset and no prompt appears; setting it to now makes the
        // next launch prompt.
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        prefs.edit().putLong("ATime", System.currentTimeMillis()).commit()
        val a = launch().get()
        assertEquals(a.getString(R.string.rate), dialog().title)
        clickPositive()
        assertEquals(1, prefs.getInt("RCount", 0))
        assertTrue(prefs.getLong("RTime", 0) > 0)
        assertEquals(store, a.started().dataString)
        // After a rate, init no longer asks for the prompt.
        assertFalse(UiHelper.init(a))
    }

    @Test
    fun ratePromptWaitsLongerAfterManyRatesAndAfterAPrompt() {
        val a = launch().get()
        val now = System.currentTimeMillis()
        // RCount 3 with the last rate an hour ago still prompts; RCount 4 does not, and neither
        // does a VIEWTIME one minute old.
        prefs.edit().putLong("ATime", now).putLong("RTime", now - DateUtils.HOUR_IN_MILLIS).putInt("RCount", 3).commit()
        assertTrue(UiHelper.init(a))
        prefs.edit().putInt("RCount", 4).commit()
        assertFalse(UiHelper.init(a))
        prefs.edit().putInt("RCount", 0).putLong("VIEWTIME", now - DateUtils.MINUTE_IN_MILLIS).commit()
        assertFalse(UiHelper.init(a))
    }

    @Test
    fun backWalksThePreviewsThenLeaves() {
        val a = launch().get()
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        // false skips smooth scrolling, so currentItem is 2 at once.
        pager.setCurrentItem(2, false)
        a.onBackPressed()
        assertEquals(1, pager.currentItem)
        a.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun applyOpensTheInstalledLauncher() {
        serve()
        installLauncher()
        val a = launch().get()
        awaitConfig()
        // init is false before Apply and true after it, so launching the theme changes what init
        // reports.
        assertFalse(UiHelper.init(a))
        a.click(R.id.apply)
        val launched = a.started()
        assertEquals(ComponentName("com.example.launcher", "com.example.launcher.ThemeActivity"), launched.component)
        assertEquals(a.packageName, launched.getStringExtra("package"))
        assertTrue(UiHelper.init(a))
    }

    @Test
    fun applyOffersTheStoreWhenTheLauncherIsMissing() {
        serve()
        val a = launch().get()
        awaitConfig()
        a.click(R.id.apply)
        assertEquals(a.getString(R.string.no_launhcer), dialog().title)
        clickPositive()
        // Positive on the missing-launcher dialog opens the store page for the package named in
        // the config.
        assertEquals("market://details?id=com.example.launcher", a.started().dataString)
    }

    @Test
    fun applyWithoutConnectionRetriesTheLoad() {
        // The first load gets a 404 and leaves MAIN_P blank; waiting for the request count makes
        // sure that load has finished.
        status = 404
        serve()
        val a = launch().get()
        await { requests.get() == 1 }
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        a.click(R.id.apply)
        assertEquals(a.getString(R.string.no_internet), dialog().message)
        // Switched back before the dialog's positive button, so the retried load receives the
        // config.
        status = 200
        clickPositive()
        awaitConfig()
        installLauncher()
        a.click(R.id.apply)
        assertEquals("com.example.launcher", a.started().component!!.packageName)
    }

    @Test
    fun applyWithConnectionButNoConfigShowsTheError() {
        // No server runs here, so the load fails while the network stays untouched, and Apply
        // reports no_error rather than no_internet.
        val a = launch().get()
        a.click(R.id.apply)
        assertEquals(a.getString(R.string.no_error), dialog().message)
    }

    @Test
    fun destroyKeepsALateConfigAway() {
        held = true
        serve()
        // The controller is destroyed while the server holds the response; after release, about a
        // second of idling lets any late delivery run.
        launch().destroy()
        hold.countDown()
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("", UiHelper.MAIN_P)
    }
}
