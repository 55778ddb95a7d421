/*
 * Describes content drawn straight onto a Canvas at x, y, whose reported width and height default
 * to zero.
 */
package com.evretor.text.style

import android.content.Context
import android.graphics.Canvas
import android.text.TextPaint

interface CanvasSpan {
    fun draw(context: Context, canvas: Canvas, paint: TextPaint, x: Float, y: Float)
    fun getWidth(context: Context): Int = 0
    fun getHeight(context: Context): Int = 0
}
