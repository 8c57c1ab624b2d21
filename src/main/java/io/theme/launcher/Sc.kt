/*
 * ImageView whose width is set from its own measured height, e.g. height 500 gives width 240 (500
 * / 2.0833, truncated).
 */
package io.theme.launcher

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class Sc : ImageView {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val height = measuredHeight
        // Width follows the measured height at a fixed aspect ratio
        val width: Int = (height / 2.0833F).toInt()
        setMeasuredDimension(width, height)
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    )
}
