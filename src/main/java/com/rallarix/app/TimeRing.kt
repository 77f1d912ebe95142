/*
 * Each assignment to progress clamps the value and invalidates, and onDraw then paints the track
 * and the arc into a box recomputed from the current size and inset by half the stroke.
 */
package com.rallarix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Ring around the time left: a full track and an arc for [progress] (0..1) from the top. */
class TimeRing @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var progress = 0f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }

    private val stroke = 8 * resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; color = Color.parseColor("#33FFFFFF")
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND; color = Color.parseColor("#3DDC84")
    }
    private val box = RectF()

    override fun onDraw(canvas: Canvas) {
        // With density 2 the stroke is 16 px, so the box starts 8 px in and the whole stroke stays
        // inside the view.
        val half = stroke / 2
        box.set(half, half, width - half, height - half)
        canvas.drawOval(box, track)
        // Starting at -90 degrees puts the arc's start at the top; progress 0.25 sweeps 90 degrees
        // clockwise.
        canvas.drawArc(box, -90f, 360f * progress, false, arc)
    }
}
