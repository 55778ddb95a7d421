/*
 * Keeps a text cursor as a zero-length Cursor span inside a Spannable, moves it by one character
 * or by one layout line, and builds a TextPaint lazily. Line moves keep the cursor's X position
 * and ask TextLayout for the offset under it on the neighbouring line.
 */
package unnamed

import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import com.evretor.text.Cursor

private var cachedPaint: TextPaint? = null

fun getCursor(spanned: Spanned): Int {
    return getCursorStart(spanned)
}

fun getCursorStart(spanned: Spanned): Int {
    // getSpanStart yields -1 when the Cursor span is not attached, which the movement functions
    // treat as no cursor.
    return spanned.getSpanStart(Cursor)
}

fun getCursorOffset(spanned: Spanned): Int {
    return spanned.getSpanStart(Cursor)
}

/**
 * Setting an already attached span again relocates it; EXCLUSIVE_INCLUSIVE equals
 * SPAN_POINT_POINT, so text typed at the cursor leaves the cursor after it.
 */
fun placeCursor(index: Int, spannable: Spannable) {
    spannable.setSpan(
        Cursor, index,
        index,
        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
    )
}

fun moveCursorLeft(text: Spannable) {
    val cursor = getCursor(text)
    // Move the cursor left.
    if (cursor > 0) {
        placeCursor(cursor - 1, text)
    }
}

fun moveCursorRight(text: Spannable) {
    val cursor = getCursor(text)
    // Move the cursor right.
    if (cursor < text.length) {
        placeCursor(cursor + 1, text)
    }
}

fun moveCursorDown(text: Spannable, layout: TextLayout) {
    val cursor = getCursor(text)
    if (cursor == -1) return
    if (cursor == text.length) return
    val line = layout.getLineOfOffset(cursor)
    if (line == -1) return
    if (line + 1 == layout.getLineCount()) return
    val x = layout.getXOfOffset(cursor)
    val offset = layout.getOffsetAt(x, line + 1)
    if (offset == -1) return
    placeCursor(offset, text)
}

fun moveCursorUp(text: Spannable, layout: TextLayout) {
    val cursor = getCursor(text)
    if (cursor == -1) return
    if (cursor == 0) return
    val line = layout.getLineOfOffset(cursor)
    if (line == -1) return
    if (line == 0) return
    val x = layout.getXOfOffset(cursor)
    val offset = layout.getOffsetAt(x, line - 1)
    if (offset == -1) return
    placeCursor(offset, text)
}

fun CharSequence.getSelectionStart(): Int {
    return Selection.getSelectionStart(this)
}

/**
 * The paint is created once and shared by all callers; its stroke width uses the density of the
 * first context passed.
 */
fun getPaint(context: Context): TextPaint {
    if (cachedPaint != null) {
        return cachedPaint!!
    } else {
        val paint = TextPaint()
        paint.strokeWidth = dipToPixels(context, 1.5f)
        paint.color = 0xff0099ff.toInt()
        cachedPaint = paint
        return cachedPaint!!
    }
}

fun dipToPixels(context: Context, dip: Float): Float = DimensionUtils.dpToPx(context, dip)

fun dipToPixels(context: Context, dip: Int): Float = DimensionUtils.dpToPx(context, dip)

/** The object form the self-drawn EditorView and Cursor call of the functions above. */
object CursorPaintFactory {
    fun setCursor(index: Int, spannable: Spannable) = placeCursor(index, spannable)

    fun getCursor(spanned: Spanned) = unnamed.getCursor(spanned)

    fun getSelectionStart(text: CharSequence) = text.getSelectionStart()

    fun getSelectionEnd(text: CharSequence) = Selection.getSelectionEnd(text)

    fun moveUp(text: Spannable, layout: TextLayout) = moveCursorUp(text, layout)

    fun moveDown(text: Spannable, layout: TextLayout) = moveCursorDown(text, layout)

    fun moveLeft(text: Spannable) = moveCursorLeft(text)

    fun moveRight(text: Spannable) = moveCursorRight(text)

    fun create(context: Context) = getPaint(context)
}
