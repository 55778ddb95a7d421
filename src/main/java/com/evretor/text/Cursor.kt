/*
 * Provides one shared span that draws the text cursor as a vertical line at the point where it is
 * drawn. Being a NoCopySpan, it is not carried over when the text is copied. readResolve returns
 * the same object after deserialization, and hashCode comes from its fixed name.
 */
package com.evretor.text

import android.content.Context
import android.graphics.Canvas
import android.text.NoCopySpan
import android.text.TextPaint
import com.evretor.text.style.CanvasSpan
import java.io.Serializable
import unnamed.CursorPaintFactory

object Cursor : NoCopySpan, CanvasSpan, Serializable {

    override fun getHeight(context: Context) = super.getHeight(context)

    override fun getWidth(context: Context) = super.getWidth(context)

    override fun draw(context: Context, canvas: Canvas, paint: TextPaint, x: Float, y: Float) {
        val fontMetrics = paint.fontMetrics
        // The line's length is the font's full height, bottom minus top; for example, top -20 and
        // bottom 5 give a 25-pixel line.
        canvas.drawLine(x, y, x, y + (fontMetrics.bottom - fontMetrics.top), CursorPaintFactory
                .create(context))
    }

    override fun hashCode() = toString().hashCode()

    private fun readResolve(): Any = Cursor

    override fun toString(): String = "Cursor"

    private const val serialVersionUID: Long = 0
}
