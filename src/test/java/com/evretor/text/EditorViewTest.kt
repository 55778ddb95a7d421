/*
 * Exercises EditorView and the package's own SpannableStringBuilder and SpannedString with native
 * graphics. It covers line layout after typed and deleted newlines, cursor movement, fling and
 * touch, line widths with styled and canvas spans, and span bookkeeping across edits, copies,
 * comparison and serialization. editor() lays a view out at 400 by 300 pixels so its lines exist
 * before any assert. CursorPaintFactory sets and reads the cursor on the text, and insertText and
 * key events act at that offset.
 */
package com.evretor.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.TextPaint
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View.MeasureSpec
import com.evretor.text.style.BoldSpan
import com.evretor.text.style.CanvasSpan
import com.evretor.text.style.SizeSpan
import com.evretor.text.style.UnderlineSpan
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.CursorPaintFactory
import unnamed.SpanRangeUtils

/** The self-drawn text editor (com.evretor.app.text.TextView's view) and the text it edits. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorViewTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun editor(text: CharSequence) = EditorView(context).apply {
        this.text = text
        measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
        layout(0, 0, 400, 300)
    }

    /**
     * Gives each laid-out line as text, without its newline.
     */
    private fun lines(view: EditorView) = view.layout.getLines().map { it.toString() }

    private fun key(view: EditorView, code: Int) = view.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * Maps the cursor's offset to its layout line, counted from 0.
     */
    private fun cursorLine(view: EditorView) = view.layout.getLineOfOffset(CursorPaintFactory.getCursor(view.text as Spanned))

    @Test
    fun typedAndDeletedNewLinesAreLaidOutAndTheTextDraws() {
        val text = SpannableStringBuilder("ab\ncd")
        val view = editor(text)
        val canvas = Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        assertEquals(listOf("ab", "cd"), lines(view))
        view.draw(canvas)
        // The cursor may stand at the end of the text
        CursorPaintFactory.setCursor(text.length, text)
        // Offset 4 lies between c and d in "ab\ncd", so the inserted newline splits cd.
        CursorPaintFactory.setCursor(4, text)
        view.insertText("\n")
        assertEquals(listOf("ab", "c", "d"), lines(view))
        // Delete removes the newline just typed, and the two halves join again.
        key(view, KeyEvent.KEYCODE_DEL)
        assertEquals(listOf("ab", "cd"), lines(view))
        // The text is "ab\ncd" again, so length 5 puts the cursor at the end. Then e, a newline
        // and f make "ab\ncde\nf".
        CursorPaintFactory.setCursor(text.length, text)
        view.insertText("e")
        view.insertText("\n")
        view.insertText("f")
        assertEquals(listOf("ab", "cde", "f"), lines(view))
        // Typing at the text's start, and into an empty text
        CursorPaintFactory.setCursor(0, text)
        view.insertText("x\n")
        assertEquals(listOf("x", "ab", "cde", "f"), lines(view))
        val empty = SpannableStringBuilder("")
        // An empty text must draw without failing before anything is typed into it.
        view.text = empty
        view.draw(canvas)
        CursorPaintFactory.setCursor(0, empty)
        view.insertText("a\n")
        view.insertText("b")
        assertEquals(listOf("a", "b"), lines(view))
    }

    @Test
    fun theCursorMovesDownFromTheTextStartAndFromALineEnd() {
        val text = SpannableStringBuilder("ab\ncd\nef")
        val view = editor(text)
        CursorPaintFactory.setCursor(0, text)
        key(view, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, cursorLine(view))
        CursorPaintFactory.setCursor(2, text)
        key(view, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, cursorLine(view))
        // Lines past the first 100 are laid out in a second tile
        val long = SpannableStringBuilder((0..149).joinToString("\n"))
        val longView = editor(long)
        CursorPaintFactory.setCursor(SpanRangeUtils.lineStartOffset(120, long), long)
        key(longView, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(121, cursorLine(longView))
    }

    @Test
    fun aTouchStopsAFling() {
        // 300 lines are far taller than the 300 pixel view, which leaves room to scroll.
        val view = editor(SpannableStringBuilder((1..300).joinToString("\n")))
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float, at: Long) = view.onTouchEvent(MotionEvent.obtain(time, time + at, action, 100f, y, 0))
        // The down, two moves and up come 10 ms apart and 50 pixels each, fast enough for the
        // release to start a fling.
        touch(MotionEvent.ACTION_DOWN, 250f, 0)
        touch(MotionEvent.ACTION_MOVE, 200f, 10)
        touch(MotionEvent.ACTION_MOVE, 150f, 20)
        touch(MotionEvent.ACTION_UP, 100f, 30)
        // Runs 100 ms of looper time, then computeScroll, which moves the view on by any running
        // fling.
        fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { view.computeScroll() }
        val dragged = view.scrollY
        later()
        // The scroll keeps moving after the finger lifts.
        assertNotEquals(dragged, view.scrollY)
        // A new down event, timed now, must stop the fling, so the scroll then holds still.
        touch(MotionEvent.ACTION_DOWN, 100f, SystemClock.uptimeMillis() - time)
        val touched = view.scrollY
        later()
        assertEquals(touched, view.scrollY)
    }

    @Test
    fun lineWidthsAddStyledSegmentsAndCanvasSpansAndFollowTheLineEnd() {
        val text = SpannableStringBuilder("abcd\nef")
        // SizeSpan's 60 is in sp, which is why the expected width converts 60 sp in the same way.
        text.setSpan(SizeSpan(60f), 0, 2, 0)
        val mark = object : CanvasSpan {
            override fun draw(context: Context, canvas: Canvas, paint: TextPaint, x: Float, y: Float) {}
            override fun getWidth(context: Context) = 25
        }
        // The span covers e, offsets 5 to 6. Its 25 is added to the measured text, not used in
        // place of e.
        text.setSpan(mark, 5, 6, 0)
        val view = editor(text)
        val (first, second) = view.layout.getLines()
        val paint = view.layout.getPaint()
        val large = TextPaint(paint).apply { textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60f, context.resources.displayMetrics) }
        // "ab" is measured at 60 sp and "cd" with the base paint. Their sum is truncated to an
        // int.
        assertEquals((large.measureText("ab").toDouble() + paint.measureText("cd")).toInt(), first.width)
        assertEquals((paint.measureText("e").toDouble() + paint.measureText("f")).toInt() + 25, second.width)
        // Cutting the line to its first character keeps e and its span, so only f's width drops
        // out.
        second.end = second.start + 1
        assertEquals(paint.measureText("e").toInt() + 25, second.width)
    }

    @Test
    fun spansFollowEditsCopiesKeepTheirBoundsAndTextsCompareAndSerialize() {
        val bold = BoldSpan()
        val text = SpannableStringBuilder("one two three")
        // Bold covers "two three", offsets 4 to 13.
        text.setSpan(bold, 4, 13, 0)
        // Inserting two characters inside the span at 6 stretches it, so its end goes from 13 to
        // 15.
        text.insert(6, "XX")
        assertEquals(15, text.getSpanEnd(bold))
        // Deleting 2 to 6 removes "e tw", which includes the span start at 4. The start clamps to
        // 2, and the end drops by 4, to 11.
        text.delete(2, 6)
        assertEquals(listOf(2, 11), listOf(text.getSpanStart(bold), text.getSpanEnd(bold)))

        val source = SpannableStringBuilder("abc").apply { setSpan(bold, 0, 3, 0) }
        // Appending range 0 to 2 of "abc" after "xy" carries the bold span, clipped to that range
        // and shifted by 2, so 0 to 3 becomes 2 to 4.
        val copy = SpannableStringBuilder("xy").append(source, 0, 2)
        assertEquals(listOf(2, 4), listOf(copy.getSpanStart(bold), copy.getSpanEnd(bold)))

        val marked = SpannableStringBuilder("abcdefgh")
        marked.setSpan(UnderlineSpan(), 3, 4, 0)
        marked.setSpan(bold, 5, 6, 0)
        // From 2, the next bold boundary before 8 is its start at 5. The underline at 3 is another
        // span type, so it is skipped.
        assertEquals(5, marked.nextSpanTransition(2, 8, BoldSpan::class.java))
        // The sub-sequence from 2 shifts offsets down by 2, so bold's start at 5 becomes 3.
        assertEquals(3, (unnamed.subSequence(2, 8, marked) as Spanned).nextSpanTransition(0, 6, BoldSpan::class.java))

        val spanned = SpannedString(marked)
        // A SpannedString equals itself and a copy made from it.
        assertEquals(spanned, spanned)
        assertEquals(spanned, SpannedString(spanned))

        // The builder round-trips through Java serialization and is still editable afterwards.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).apply { writeObject(SpannableStringBuilder("saved")) }.flush() }.toByteArray()
        val restored = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as SpannableStringBuilder
        assertEquals("saved!", restored.append("!").toString())
    }
}
