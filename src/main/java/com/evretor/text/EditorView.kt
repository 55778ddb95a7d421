/*
 * Shows a CharSequence through a TextLayout and lets the user scroll it by drag, fling and D-pad
 * keys. When the text is an Editable, the user can also place a cursor by tapping, type through
 * the input method or hardware keys, and delete single characters. Touch events go first to
 * TouchHandler, which scrolls by the finger's movement, and then to a GestureDetector whose
 * listener handles taps and flings; flings run on a Scroller that computeScroll steps once per
 * animation frame. Every scroll goes through scrollTo, which clamps the position between zero and
 * maxScrollX/maxScrollY. The cursor and selection live in the Editable itself and are read and
 * written through CursorPaintFactory.
 */
package com.evretor.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Scroller

import unnamed.CursorPaintFactory
import unnamed.TextLayout
import unnamed.TextLine
import unnamed.LinkSpan
import unnamed.DimensionUtils

class EditorView : View {
    // The text shown in this view; assigning it rebuilds the layout.
    var text: CharSequence = ""
        set(value) {
            field = value
            // Rebuilding here keeps layout in step with text, since drawing, tap hit-testing and
            // both scroll limits read layout rather than text.
            layout = TextLayout(this, value)
        }

    /**
     * Built from the initial empty text; only the text setter replaces it.
     */
    var layout = TextLayout(this, text)
        private set
    
    /**
     * Declared after layout because its stroke width is read from the layout during construction,
     * and properties initialize in declaration order.
     */
    internal val paint = TextPaint().apply {
        linkColor = Color.BLUE
        strokeWidth = layout.strokeWidth()
    }
    
    var textSize: Float
        get() = paint.textSize
        set(value) {
            paint.textSize = value
            // Line height follows the new size through the font metrics, e.g. top -28 and bottom 8
            // give 36.
            defaultTextHeight = (paint.fontMetrics.bottom - paint.fontMetrics.top).toInt()
        }
    
    var textColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }
        
    /**
     * Starts from the paint's default size; setup replaces it through setTextSize.
     */
    internal var defaultTextHeight = (paint.fontMetrics.bottom - paint.fontMetrics.top).toInt()
        private set
        
    var lineNumbersEnabled = false
    var onLineNumberLongClickListener: OnLineNumberLongClickListener? = null

    private val scroller = Scroller(context)
    private val touchHandler = TouchHandler()
    private val gestureDetector = GestureDetector(context, GestureListener())
    /**
     * Distance one D-pad press scrolls when the text is read-only, 20 dp converted to pixels.
     */
    private val scrollStep =  DimensionUtils.dpToPx(context, 20).toInt()

    private inner class TouchHandler {
        private var lastX = -1f
        private var lastY = -1f

        // Scrolls by the finger's movement since the previous event, so moving the finger up 30 px
        // gives dy = 30 and scrolls the content down by 30. Only DOWN, UP and MOVE are handled;
        // other actions leave the stored position untouched.
        fun handleTouch(event: MotionEvent) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A touch stops a running fling, so the drag moves the content from where it is
                    scroller.forceFinished(true)
                    lastX = event.x
                    lastY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    lastX = -1f
                    lastY = -1f
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = lastX - event.x
                    val dy = lastY - event.y
                    
                    scrollBy(dx.toInt(), dy.toInt())
                    
                    lastX = event.x
                    lastY = event.y
                    
                    // Shows the scroll bars briefly after each drag step.
                    awakenScrollBars()
                }
            }
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true keeps GestureDetector tracking the gesture, which it needs before it
         * reports taps and flings.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * Maps the tap into content coordinates by adding the scroll offset, asks the layout for
         * the line and then the character offset, places the cursor there when the text is
         * editable, and runs every LinkSpan covering that offset. An offset of -1 ends the tap
         * with nothing done; plain text without spans returns false.
         */
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            val text = text

            if (text is Spanned) {
                val x = event.x + scrollX
                val y = event.y + scrollY
                val line = layout.getLineAt(y)
                val index = layout.getOffsetAt(x, line)
                
                if (index == -1) {
                    return true
                }

                if (text is Editable) {
                    CursorPaintFactory.setCursor(index, text)
                }

                text.getSpans(index, index, LinkSpan::class.java).forEach {
                    it.runClick()
                }

                return true
            }

            return false
        }
        
        /**
         * Flings against the finger's velocity, scaled down by 3: a velocityY of -3000 px/s
         * (finger moving up) becomes 1000, passed to the Scroller as its starting velocity and
         * bounded by 0..maxScrollY.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val scaleFactor = 3
            val finalX = -velocityX.toInt() / scaleFactor
            val finalY = -velocityY.toInt() / scaleFactor
            
            scroller.fling(scrollX, scrollY, finalX, finalY, 0, maxScrollX, 0, maxScrollY)
            
            // Requests a frame so computeScroll begins stepping the fling.
            postInvalidateOnAnimation()
            
            return true
        }
    }
    
    constructor(context: Context) : super(context) {
        setup()
    }
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup()
    }
    
    /**
     * Shared by both constructors. Focusability is needed for the view to get key events and for
     * the input method to attach.
     */
    private fun setup() {
        setTextSize(30f)
        textColor = Color.BLACK

        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = true
        isFocusable = true
        isFocusableInTouchMode = true
        
        DimensionUtils.dpToPx(context, 20).toInt().let {
            setPadding(it, it, it, it)
        }
        
        background = null
    }
    
    /**
     * Converts size in the given unit to pixels with the display metrics, e.g. 30 sp at a scaled
     * density of 2 gives 60 px.
     */
    fun setTextSize(size: Float, unit: Int = TypedValue.COMPLEX_UNIT_SP) {
        textSize = TypedValue.applyDimension(unit, size, context.resources.displayMetrics)
    }
    
    /**
     * Takes a Unicode code point; String's int-array constructor turns one outside the basic plane
     * into a two-char surrogate pair.
     */
    fun insertChar(char: Int) {
        insertText(String(intArrayOf(char), 0, 1))
    }
    
    /**
     * Inserts at the cursor stored in the Editable. A cursor of -1 drops the insert silently,
     * while read-only text, or a null from insert, raises IllegalStateException.
     */
    fun insertText(text: CharSequence) {
        val editable = this.text
        if (editable is Editable) {
            val index = CursorPaintFactory.getCursor(editable)
            if (index == -1) {
                return
            }
            if (editable.insert(index, text) != null) {
                return
            }
        }
        error("Text is not editable")
    }
    
    override fun onCheckIsTextEditor(): Boolean {
        return text is Editable
    }

    /**
     * Gives the input method a connection only for editable text. A missing selection start is
     * first replaced by a cursor at 0, and the end is read afterwards so it reflects that cursor.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val text = text
        if (text is Editable) {
            var selStart = CursorPaintFactory.getSelectionStart(text)
            if (selStart == -1) {
                selStart = 0
                CursorPaintFactory.setCursor(0, text)
            }
            val selEnd = CursorPaintFactory.getSelectionEnd(text)
            outAttrs.initialSelStart = selStart
            outAttrs.initialSelEnd = selEnd
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            return EditorInputConnection()
        } else {
            return null
        }
    }

    override fun onDraw(canvas: Canvas) {
        layout.draw(canvas)
    }

    /**
     * Takes the size the parent offers regardless of spec mode, so the view fills that space
     * instead of wrapping its content.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * Both handlers see every event, TouchHandler for drag scrolling and the detector for taps and
     * flings; returning true keeps the rest of the gesture coming here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchHandler.handleTouch(event)

        gestureDetector.onTouchEvent(event)

        return true
    }

    /**
     * Editable text: arrows move the cursor and the delete keys remove one character before or
     * after it. Read-only text: arrows scroll by scrollStep. Returning false passes the key on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val text = text

        return if (text is Editable) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    CursorPaintFactory.moveUp(text, layout)
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    CursorPaintFactory.moveDown(text, layout)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    CursorPaintFactory.moveLeft(text)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    CursorPaintFactory.moveRight(text)
                    true
                }

                KeyEvent.KEYCODE_DEL -> {
                    val pos = CursorPaintFactory.getCursor(text)
                    if (pos == -1) {
                        return false
                    }
                    // At position 0 nothing is removed, yet the key still counts as handled.
                    if (pos > 0) {
                        text.delete(pos - 1, pos)
                    }
                    true
                }
                KeyEvent.KEYCODE_FORWARD_DEL -> {
                    val pos = CursorPaintFactory.getCursor(text)
                    if (pos == -1) {
                        return false
                    }
                    if (pos < text.length) {
                        text.delete(pos, pos + 1)
                    }
                    true
                }
                
                else -> {
                    // unicodeChar is 0 for keys that produce no character, such as modifiers.
                    val char = event.unicodeChar
                    if (char != 0) {
                        insertChar(char)
                    }
                    false
                }
            }
        } else {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    scrollBy(0, -scrollStep)
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    scrollBy(0, scrollStep)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    scrollBy(-scrollStep, 0)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    scrollBy(scrollStep, 0)
                    true
                }
                else -> false
            }
        }
    }
    
    /**
     * Widest nearby line plus the layout's horizontal offset, minus the width left inside the
     * padding, floored at 0. Lines are picked by their bottom edge: with a 1000 px tall display
     * and scrollY 500, lines whose bottom lies in [-1500, 2500) are measured. With none in range
     * maxWidth is -1.
     */
    val maxScrollX: Int
        get() {
            val heightPixels = context.resources.displayMetrics.heightPixels * 2f
            val top = scrollY - heightPixels
            val visibleBottom = scrollY + heightPixels
            val topLines = mutableListOf<TextLine>()
            var lineTop = 0.0
            
            // Only lines within two screen heights of the current scroll position are measured.
            for (line in layout.lines()) {
                // Added before the check, so lineTop holds the bottom of the current line.
                lineTop += line.height()
                
                if (lineTop >= top && lineTop < visibleBottom) {
                    topLines.add(line)
                }
            }
            
            val maxWidth = topLines.maxByOrNull { it.width() }?.width() ?: -1
            
            return (maxWidth + layout.horizontalOffset().toInt() - width + paddingLeft + paddingRight).coerceAtLeast(0)
        }

    /**
     * Negative when the content is shorter than the inner height, which scrollTo turns into 0.
     */
    val maxScrollY: Int
        get() = layout.contentHeight() - height + paddingTop + paddingBottom

    /**
     * Runs during drawing; while a fling is active it moves to the Scroller's next position and
     * asks for another frame.
     */
    override fun computeScroll() {
        super.computeScroll()

        if (!scroller.isFinished && scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidateOnAnimation()
        }
    }
    
    /**
     * Applies the upper bound first, so a negative max yields 0; e.g. y 900 with maxScrollY 600
     * becomes 600. scrollBy and flings both end here.
     */
    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(0.coerceAtLeast(x.coerceAtMost(maxScrollX)), 0.coerceAtLeast(y.coerceAtMost(maxScrollY)))
    }
    
    interface OnLineNumberLongClickListener
    
    /**
     * Created only in onCreateInputConnection for editable text, and lets BaseInputConnection edit
     * the view's Editable directly in full-editor mode.
     */
    private inner class EditorInputConnection : BaseInputConnection(this@EditorView, true) {
        override fun getEditable(): Editable {
            return text as Editable
        }
    }
}
