/*
 * Unit tests for Transformer's argument checks and its per-position scale and alpha, and for how
 * Sc measures itself.
 */
package io.theme.launcher

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun transformerRejectsBadRangesAndOrientation() {
        // A minScale above 1 and a negative alpha are rejected, as is orientation 5 once a page is
        // transformed.
        assertThrows(IllegalArgumentException::class.java) { Transformer(ViewPager2.ORIENTATION_HORIZONTAL, minScale = 1.5F) }
        assertThrows(IllegalArgumentException::class.java) { Transformer(ViewPager2.ORIENTATION_HORIZONTAL, unSelectedItemAlpha = -0.1F) }
        assertThrows(IllegalArgumentException::class.java) { Transformer(5).transformPage(View(context), 0F) }
    }

    @Test
    fun transformerScalesAndFadesByPosition() {
        val transformer = Transformer(ViewPager2.ORIENTATION_HORIZONTAL, 0.5F, 0F, 0.5F, 0F)
        val page = View(context)
        // position to expected scale and alpha
        for ((position, scale, alpha) in listOf(
            Triple(0F, 1F, 1F), Triple(-0.5F, 0.9F, 0.75F), Triple(1F, 0.8F, 0.5F), Triple(3F, 0.5F, 0.5F / 9)
        )) {
            transformer.transformPage(page, position)
            assertEquals(scale, page.scaleX, 1e-4F)
            assertEquals(scale, page.scaleY, 1e-4F)
            assertEquals(alpha, page.alpha, 1e-4F)
        }
    }

    @Test
    fun scWidthFollowsItsHeight() {
        val sc = Sc(context)
        sc.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(625, View.MeasureSpec.EXACTLY))
        assertEquals(625, sc.measuredHeight)
        // Height stays at the exact 625 and width is 625 × 0.48 = 300, ignoring the 1000 offered.
        assertEquals(300, sc.measuredWidth)
    }
}
