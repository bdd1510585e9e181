/*
 * Draws a red rounded outline around the rectangle last passed to setRect; before that call the
 * rectangle is empty.
 */
package com.fenmevio.enduro.control.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class BarcodeBoxView(context: Context) : View(context) {
    private val paint = Paint()
    private var mRect: RectF = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.style = Paint.Style.STROKE
        paint.color = Color.RED
        paint.strokeWidth = 5f
        canvas.drawRoundRect(mRect, 10f, 10f, paint)
    }

    fun setRect(rect: RectF) {
        // The same object is kept, not copied, so later edits to it show on the next redraw.
        mRect = rect
        invalidate()
        requestLayout()
    }
}
