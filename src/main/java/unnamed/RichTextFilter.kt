/*
 * Holds the current typing style of a note editor and applies it to inserted text. As an
 * InputFilter, it wraps every piece of new text in the full set of spans for the current style
 * before the text reaches the editor. Setters notify the NoteEditorWindow only when a value
 * actually changes. refreshStyles reloads the style from the character before a position, so the
 * window's style state follows the text. The TextWatcher callbacks are empty.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import com.evretor.app.text.style.BoldSpan
import com.evretor.app.text.style.ItalicSpan
import com.evretor.app.text.style.Span
import com.evretor.notes.NoteEditorWindow

class RichTextFilter : InputFilter, TextWatcher {
	private var window:NoteEditorWindow
	private var bold:Boolean
	private var italic:Boolean
	private var underline:Boolean
	private var textSize:Float
	/**
	 * null means no background span is added to new text.
	 */
	private var backgroundColor:Int? = null
	private var textColor:Int
	private var strikethrough:Boolean


	constructor(window:NoteEditorWindow) {
		this.window = window
		bold =
			false
		italic =
			false
		underline =
			false
		strikethrough =
			false
		textSize = 12f
		textColor = Color.BLACK
	}

	private fun getContext():Context {
		return window.getContext()
	}
	
	/**
	 * Each setter returns early on an unchanged value, so refreshStyles does not fire window
	 * callbacks for styles that stay the same.
	 */
	fun setBold(value:Boolean) {
		if (bold == value) {
			return
		}
		bold = value
		window.onBoldModeChanged(bold)
	}

	fun setItalic(value:Boolean) {
		if (italic == value) {
			return
		}
		italic = value
		window.onItalicModeChanged(italic)
	}

	fun setUnderline(value:Boolean) {
		if (underline == value) {
			return
		}
		underline = value
		window.onUnderlineModeChanged(underline)
	}

	fun setStrikethrough(value:Boolean) {
		if (strikethrough == value) {
			return
		}
		strikethrough = value
		window.onStrikethroughModeChanged(strikethrough)
	}

	fun setTextSize(size:Float) {
		var oldSize = textSize
		var newSize = size

		// Clamps to the range 1 to TextLimits.getMaxTextSize(). With the 300 limit, 500 becomes
		// 300 and 0.5 becomes 1, and the window hears only when the clamped value differs from the
		// old size.
		if (size > TextLimits.getMaxTextSize()) {
			newSize = TextLimits.getMaxTextSize()
		} else if (size < 1) {
			newSize = 1f
		}
		textSize = newSize
		if (textSize != oldSize) {
			window.onTextSizeChanged(textSize)
		}
	}

	fun getTextColor():Int {
		return textColor
	}

	fun setTextColor(color:Int) {
		if (textColor == color) {
			return
		}
		textColor = color
		window.onTextColorChanged(textColor)
	}

	fun setBackgroundColor(color:Int?) {
		if (backgroundColor == color) {
			return
		}
		backgroundColor = color
		window.onBackgroundColorChanged(backgroundColor)
	}

	private fun createSpans():List<Span> {
		var list = ArrayList<Span>()
		// Size and color spans are always added, even at their defaults, so every inserted run
		// carries an explicit size and color.
		list.add(SizeSpan(getContext(), textSize, 3))
		list.add(ColorSpan(textColor))
		var background = backgroundColor
		if (background != null) {
			list.add(BackgroundStyleSpan(background))
		}
		if (bold) {
			list.add(BoldSpan())
		}
		if (italic) {
			list.add(ItalicSpan())
		}
		if (underline) {
			list.add(UnderlineStyleSpan())
		}
		if (strikethrough) {
			list.add(StrikethroughStyleSpan())
		}
		return list
	}

	/**
	 * Each toggle returns the state after the change.
	 */
	fun toggleBold():Boolean {
		setBold(!bold)
		return bold
	}

	fun toggleItalic():Boolean {
		setItalic(!italic)
		return italic
	}

	fun toggleUnderline():Boolean {
		setUnderline(!underline)
		return underline
	}

	fun toggleStrikethrough():Boolean {
		setStrikethrough(!strikethrough)
		return strikethrough
	}

	override fun afterTextChanged(s:Editable) {}

	override fun beforeTextChanged(s:CharSequence, start:Int, count:Int, after:Int) {}

	override fun onTextChanged(s:CharSequence, start:Int, before:Int, count:Int) {}

	override fun filter(source:CharSequence, start:Int, end:Int, dest:Spanned, dstart:Int, dend:Int):CharSequence? {
		// An empty source is a deletion, and returning null keeps it as it is.
		if (source.length == 0) {
			return null
		}

		// Only start..end of source is copied, so span offsets in the builder begin at 0.
		var builder = SpannableStringBuilder(source.subSequence(start, end))

		for (span in createSpans()) {
			// With SPAN_EXCLUSIVE_INCLUSIVE, text typed right at the end of the run extends these
			// spans.
			builder.setSpan(span, 0, builder.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
		}

		return builder
	}

	fun refreshStyles(start:Int, end:Int) {
		// At start 0 there is no previous character, so the current style is left as it is; end is
		// not used.
		if (start > 0) {
			var spanList = window.getText().getSpans(start - 1, start, Span::class.java)

			setBold(spanList.firstOrNull { it is BoldSpan } != null)
			setItalic(spanList.firstOrNull { it is ItalicSpan } != null)
			setUnderline(spanList.firstOrNull { it is UnderlineStyleSpan } != null)
			setStrikethrough(spanList.firstOrNull { it is StrikethroughStyleSpan } != null)

			var f = spanList.firstOrNull { it is SizeSpan } as SizeSpan?
			if (f != null) {
				setTextSize(f.getSize())
			}

			var c = spanList.firstOrNull { it is ColorSpan } as ColorSpan?
			if(c == null) {
				setTextColor(Color.BLACK)
			} else {
				setTextColor(c.getColor())
			}

			var b = spanList.firstOrNull { it is BackgroundStyleSpan } as BackgroundStyleSpan?
			if(b == null) {
				setBackgroundColor(null)
			} else {
				setBackgroundColor(b.getColor())
			}
		}
	}
}
