/*
 * Lays out ViewPager2 pages by their offset from the current page, where position 0 is the
 * selected page and ±1 are its neighbours. On each call the page's elevation is lowered, the page
 * is shrunk and optionally rotated by its offset, pulled back toward the centre to close the gap
 * the shrink leaves, and faded. Constructor values are checked once and read on every call;
 * orientation picks the translation axis.
 */
package io.theme.launcher

import android.os.Build
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

class Transformer(
        private val orientation: Int,
        private val minScale: Float = 0F,
        private val unSelectedItemRotation: Float = 0F,
        private val unSelectedItemAlpha: Float = 0F,
        private val itemGap: Float = 0F) : ViewPager2.PageTransformer {

    private val scalingValue: Float

    init {
        require(minScale >= 0 && minScale <= 1) { "minScale value should be between 1.0 to 0.0" }
        require(unSelectedItemAlpha >= 0 && unSelectedItemAlpha <= 1) { "unSelectedItemAlpha value should be between 1.0 to 0.0" }
        // Shrink per unit of offset; it is fixed, not a constructor argument.
        scalingValue = 0.2F
    }

    override fun transformPage(
            page: View,
            position: Float
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation -|position| keeps the selected page (0) above its neighbours.
            page.elevation = (-abs(position))
        }

        val pageWidth = page.width

        val minRotationScale = 0.5F
        val rotationScaleStep = 0.5F
        var rotationAngle = 0F

        // At position 0.5, scaleValue is 0.75, so rotationY is a quarter of
        // unSelectedItemRotation, signed by the side the page is on.
        val scaleValue = max(1 - abs(position * rotationScaleStep), minRotationScale)

        if (unSelectedItemRotation != 0F) {
            rotationAngle = (if (position > 0) unSelectedItemRotation else -unSelectedItemRotation)
            page.rotationY = rotationAngle * (1 - scaleValue)
        }

        // At position 1 the factor is 0.8; with minScale 0 the floor only applies past position 5.
        val scaleFactor = max(1 - abs(position * scalingValue), minScale)
        page.scaleX = scaleFactor
        page.scaleY = scaleFactor

        when (orientation) {
            // The second term pulls the page inward by pageWidth × (1 − scale), e.g. 0.2 ×
            // pageWidth at position 1; the first term spreads pages by the gap passed through
            // toPx.
            ViewPager2.ORIENTATION_HORIZONTAL -> page.translationX =
                toPx(itemGap.toInt() / 2) * position + (if (position > 0) -pageWidth else pageWidth) * (1 - scaleFactor)
            ViewPager2.ORIENTATION_VERTICAL -> page.translationY =
                toPx(itemGap.toInt()) * position + (if (position > 0) -pageWidth else pageWidth) * (1 - scaleFactor)
            else -> throw IllegalArgumentException("Gives correct orientation value, ViewPager2.ORIENTATION_HORIZONTAL or ViewPager2.ORIENTATION_VERTICAL")
        }

        if (unSelectedItemAlpha != 1F) {
            // Inside [-1,1] alpha falls linearly from 1 to unSelectedItemAlpha; outside it it decays
            // as unSelectedItemAlpha divided by position squared.
            page.alpha = if (position >= -1 && position <= 1) { // [-1,1]
                (1 - abs(position)) * (1 - unSelectedItemAlpha) + unSelectedItemAlpha
            } else {
                unSelectedItemAlpha / abs(position * position)
            }
        }

    }
}
