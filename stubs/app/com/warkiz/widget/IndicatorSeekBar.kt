// Replacement for the indicator seek bar library's IndicatorSeekBar (com.warkiz.widget): an
// XML-inflatable view (seekbarProgress in row_bus and activity_bus_tracking_details) that shows a
// progress out of 100 as a bar with its text above it, where the text format's ${PROGRESS}
// placeholder is replaced by the rounded progress. It only displays; it cannot be dragged.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.roundToInt

class IndicatorSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val indicator = TextView(context)
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private var format = PLACEHOLDER
    private var value = 0f

    init {
        orientation = VERTICAL
        indicator.gravity = Gravity.CENTER
        addView(indicator, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        bar.max = 100
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        show()
    }

    fun setIndicatorTextFormat(format: String) {
        this.format = format
        show()
    }

    fun setProgress(progress: Float) {
        value = progress
        show()
    }

    private fun show() {
        val rounded = value.roundToInt()
        bar.progress = rounded
        indicator.text = format.replace(PLACEHOLDER, rounded.toString())
    }

    private companion object {
        const val PLACEHOLDER = "\${PROGRESS}"
    }
}
