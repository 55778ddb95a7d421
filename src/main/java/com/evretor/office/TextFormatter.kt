/*
 * Holds the editor's current character formatting and notifies registered listeners whenever a
 * mode changes. As an InputFilter, it stamps each piece of inserted text with fresh spans built
 * from the current state. refreshStyleFromText works the other way: it reads the spans just before
 * a position and loads them back into the state. Each setter notifies only on a real change, so
 * toolbar buttons and other views stay in step without loops. Bulleted and numbered list modes
 * exclude each other.
 */
package com.evretor.office

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import com.evretor.app.text.style.Alignment
import com.evretor.app.text.style.BoldSpan
import com.evretor.app.text.style.ItalicSpan
import com.evretor.app.text.style.Span
import unnamed.BackgroundColorSpan
import unnamed.ColorSpan
import unnamed.TextSizeLimit
import unnamed.SizeSpan
import unnamed.StrikethroughSpan
import unnamed.SubscriptSpan
import unnamed.SuperscriptSpan
import unnamed.UnderlineSpan

class TextFormatter(private val context: Context) : InputFilter, TextWatcher {

	// region Bold

	private var bold = false
	/**
	 * Listener sets are HashSets, so adding the same listener twice registers it only once, and
	 * the order in which listeners are notified is not defined.
	 */
	private val boldListeners = HashSet<OnBoldModeChangedListener>()

	interface OnBoldModeChangedListener {

		fun onBoldModeChanged(enabled: Boolean)
	}

	// endregion Bold

	// region Italic

	private var italic = false
	private val italicListeners = HashSet<OnItalicModeChangedListener>()

	interface OnItalicModeChangedListener {

		fun onItalicModeChanged(enabled: Boolean)
	}

	// endregion Italic

	// region Underline

	private var underline = false
	private val underlineListeners = HashSet<OnUnderlineModeChangedListener>()

	interface OnUnderlineModeChangedListener {

		fun onUnderlineModeChanged(enabled: Boolean)
	}

	// endregion Underline

	// region Strikethrough

	private var strikethrough = false
	private val strikethroughListeners = HashSet<OnStrikethroughModeChangedListener>()

	interface OnStrikethroughModeChangedListener {

		fun onStrikethroughModeChanged(enabled: Boolean)
	}

	// endregion Strikethrough

	// region Superscript

	private var superscript = false
	private val superscriptListeners = HashSet<OnSuperscriptModeChangedListener>()

	interface OnSuperscriptModeChangedListener {

		fun onSuperscriptModeChanged(enabled: Boolean)
	}

	// endregion Superscript

	// region Subscript

	private var subscript = false
	private val subscriptListeners = HashSet<OnSubscriptModeChangedListener>()

	interface OnSubscriptModeChangedListener {

		fun onSubscriptModeChanged(enabled: Boolean)
	}

	// endregion Subscript

	// region Text Size

	private var textSize = 12f
	/**
	 * The size is in points, since createSpans builds the SizeSpan with COMPLEX_UNIT_PT.
	 */
	private val textSizeListeners = HashSet<OnTextSizeChangedListener>()

	interface OnTextSizeChangedListener {

		fun onTextSizeChanged(size: Float)
	}

	// endregion Text Size

	// region Text Color

	private var currentTextColor = Color.BLACK
	private val textColorListeners = HashSet<OnTextColorChangedListener>()

	interface OnTextColorChangedListener {

		fun onTextColorChanged(color: Int)
	}

	// endregion Text Color

	// region Background Color

	private var currentBackgroundColor: Int? = null
	/**
	 * Null means no background span is added to new text.
	 */
	private val backgroundColorListeners = HashSet<OnBackgroundColorChangedListener>()

	interface OnBackgroundColorChangedListener {

		fun onBackgroundColorChanged(color: Int?)
	}

	// endregion Background Color

	// region Alignment

	private var currentAlignment: Alignment = Alignment.LEFT
	private val alignmentListeners = HashSet<OnAlignmentChangedListener>()

	interface OnAlignmentChangedListener {

		fun onAlignmentChanged(alignment: Alignment)
	}

	// endregion Alignment

	// region Bulleted List

	private var bulleted = false
	private val bulletedListeners = HashSet<OnBulletedListModeChangedListener>()

	interface OnBulletedListModeChangedListener {

		fun onBulletedListModeChanged(enabled: Boolean)
	}

	// endregion Bulleted List

	// region Numbered List

	private var numbered = false
	private val numberedListeners = HashSet<OnNumberedListModeChangedListener>()

	interface OnNumberedListModeChangedListener {

		fun onNumberedListModeChanged(enabled: Boolean)
	}

	// endregion Numbered List

	// region Formatting Operation

	var isBold: Boolean
		get() = bold
		set(value) {
			// This early return means listeners fire only on a real change, so a toggle always
			// notifies exactly once.
			if (bold == value) return
			bold = value
			boldListeners.forEach { it.onBoldModeChanged(value) }
		}

	/**
	 * Returns the new state, after listeners have already been told.
	 */
	fun toggleBold(): Boolean {
		isBold = !isBold
		return isBold
	}

	fun addOnBoldModeChangedListener(listener: OnBoldModeChangedListener) {
		boldListeners.add(listener)
	}

	var isItalic: Boolean
		get() = italic
		set(value) {
			if (italic == value) return
			italic = value
			italicListeners.forEach { it.onItalicModeChanged(value) }
		}

	fun toggleItalic(): Boolean {
		isItalic = !isItalic
		return isItalic
	}

	fun addOnItalicModeChangedListener(listener: OnItalicModeChangedListener) {
		italicListeners.add(listener)
	}

	var isUnderline: Boolean
		get() = underline
		set(value) {
			if (underline == value) return
			underline = value
			underlineListeners.forEach { it.onUnderlineModeChanged(value) }
		}

	fun toggleUnderline(): Boolean {
		isUnderline = !isUnderline
		return isUnderline
	}

	fun addOnUnderlineModeChangedListener(listener: OnUnderlineModeChangedListener) {
		underlineListeners.add(listener)
	}

	var isStrikethrough: Boolean
		get() = strikethrough
		set(value) {
			if (strikethrough == value) return
			strikethrough = value
			strikethroughListeners.forEach { it.onStrikethroughModeChanged(value) }
		}

	fun toggleStrikethrough(): Boolean {
		isStrikethrough = !isStrikethrough
		return isStrikethrough
	}

	fun addOnStrikethroughModeChangedListener(listener: OnStrikethroughModeChangedListener) {
		strikethroughListeners.add(listener)
	}

	var isSuperscript: Boolean
		get() = superscript
		set(value) {
			if (superscript == value) return
			superscript = value
			superscriptListeners.forEach { it.onSuperscriptModeChanged(value) }
		}

	fun toggleSuperscript(): Boolean {
		isSuperscript = !isSuperscript
		return isSuperscript
	}

	fun addOnSuperscriptModeChangedListener(listener: OnSuperscriptModeChangedListener) {
		superscriptListeners.add(listener)
	}

	var isSubscript: Boolean
		get() = subscript
		set(value) {
			if (subscript == value) return
			subscript = value
			subscriptListeners.forEach { it.onSubscriptModeChanged(value) }
		}

	fun toggleSubscript(): Boolean {
		isSubscript = !isSubscript
		return isSubscript
	}

	fun addOnSubscriptModeChangedListener(listener: OnSubscriptModeChangedListener) {
		subscriptListeners.add(listener)
	}

	var textSizePt: Float
		get() = textSize
		set(value) {
			val oldTextSize = textSize
			textSize = when {
				// The size is clamped to the range 1 to TextSizeLimit.maxPt; for example, 0.5
				// becomes 1f.
				value > TextSizeLimit.maxPt -> TextSizeLimit.maxPt
				value < 1 -> 1f
				else -> value
			}
			// The change is compared after clamping. For example, if the size is already 1f and 0
			// is set, the clamped value is still 1f and no listener fires.
			if (textSize != oldTextSize)
				textSizeListeners.forEach { it.onTextSizeChanged(textSize) }
		}

	fun addOnTextSizeChangedListener(listener: OnTextSizeChangedListener) {
		textSizeListeners.add(listener)
	}

	var textColor: Int
		get() = currentTextColor
		set(value) {
			if (currentTextColor == value) return
			currentTextColor = value
			textColorListeners.forEach { it.onTextColorChanged(currentTextColor) }
		}

	fun addOnTextColorChangedListener(listener: OnTextColorChangedListener) {
		textColorListeners.add(listener)
	}

	var backgroundColor: Int?
		get() = currentBackgroundColor
		set(value) {
			if (currentBackgroundColor == value) return
			currentBackgroundColor = value
			backgroundColorListeners.forEach { it.onBackgroundColorChanged(currentBackgroundColor) }
		}

	fun addOnBackgroundColorChangedListener(listener: OnBackgroundColorChangedListener) {
		backgroundColorListeners.add(listener)
	}

	var alignment: Alignment
		get() = currentAlignment
		set(value) {
			if (currentAlignment == value) return
			currentAlignment = value
			alignmentListeners.forEach { it.onAlignmentChanged(value) }
		}

	fun addOnAlignmentChangedListener(listener: OnAlignmentChangedListener) {
		alignmentListeners.add(listener)
	}

	var isBulleted: Boolean
		get() = bulleted
		set(value) {
			if (bulleted == value) return
			bulleted = value
			bulletedListeners.forEach { it.onBulletedListModeChanged(value) }
			// Turning bullets on also turns numbering off. For example, with numbering on,
			// toggleBulleted sends true to bulleted listeners and then false to numbered
			// listeners. The recursion stops because the numbered setter clears bullets only when
			// its value is true.
			if (value) isNumbered = false
		}

	fun toggleBulleted(): Boolean {
		isBulleted = !isBulleted
		return isBulleted
	}

	fun addOnBulletedListModeChangedListener(listener: OnBulletedListModeChangedListener) {
		bulletedListeners.add(listener)
	}

	var isNumbered: Boolean
		get() = numbered
		set(value) {
			if (numbered == value) return
			numbered = value
			numberedListeners.forEach { it.onNumberedListModeChanged(value) }
			// This mirrors the bulleted setter, so at most one list mode is on at any time.
			if (value) isBulleted = false
		}

	fun toggleNumbered(): Boolean {
		isNumbered = !isNumbered
		return isNumbered
	}

	fun addOnNumberedListModeChangedListener(listener: OnNumberedListModeChangedListener) {
		numberedListeners.add(listener)
	}

	/**
	 * Builds a fresh set of span objects on each call, so each inserted piece of text owns its
	 * spans. The size and text color are always included; the background and the six toggles are
	 * added only when set.
	 */
	private fun createSpans(): List<Span> {
		return mutableListOf<Span>().apply {
			add(SizeSpan(context, textSize, android.util.TypedValue.COMPLEX_UNIT_PT))
			add(ColorSpan(currentTextColor))
			currentBackgroundColor?.let { add(BackgroundColorSpan(it)) }
			if (bold) add(BoldSpan())
			if (italic) add(ItalicSpan())
			if (underline) add(UnderlineSpan())
			if (strikethrough) add(StrikethroughSpan())
			if (superscript) add(SuperscriptSpan())
			if (subscript) add(SubscriptSpan())
		}
	}

	// endregion

	override fun filter(source: CharSequence,
	                    start: Int,
	                    end: Int,
	                    dest: Spanned,
	                    dstart: Int,
	                    dend: Int): CharSequence? {

		// Returning null leaves the change as it is, for example on a deletion where the source is
		// empty.
		if (source.isEmpty()) return null
		// Only the inserted slice source[start, end) is copied, because the returned text replaces
		// exactly that range.
		val newSource = SpannableStringBuilder(source.subSequence(start, end))
		// Each span covers the whole insertion, and the exclusive-exclusive flags keep it from
		// growing when later text is typed at its edges. For example, typing "a" with bold on
		// returns "a" with a BoldSpan over 0..1.
		createSpans()
				.forEach { newSource.setSpan(it, 0, newSource.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
		return newSource
	}

	/**
	 * The TextWatcher callbacks do nothing; all styling of new text happens in filter.
	 */
	override fun afterTextChanged(editable: Editable) {
		// No Op
	}

	override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
		// No Op
	}

	override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
		// No Op
	}

	/**
	 * Loads the formatting state from the character before start, typically when the cursor moves,
	 * so the next typed text matches its neighbour. The count parameter is not read.
	 */
	fun refreshStyleFromText(start: Int, count: Int, text: Editable) {
		// A position of zero or less has no character before it, so the current state is kept.
		if (start <= 0) return

		// For example, with start 5 this reads spans overlapping 4..5. Toggles are set false when
		// their span is absent. The size, text color and background change only when a matching
		// span is found; otherwise they keep their previous values. Each assignment goes through
		// its setter, so listeners hear only real changes.
		text.getSpans(start - 1, start, Span::class.java)
				.let {

					this.isBold =
							it.firstOrNull { it is BoldSpan } != null

					this.isItalic =
							it.firstOrNull { it is ItalicSpan } != null

					this.isUnderline =
							it.firstOrNull { it is UnderlineSpan } != null

					this.isStrikethrough =
							it.firstOrNull { it is StrikethroughSpan } != null

					this.isSuperscript =
							it.firstOrNull { it is SuperscriptSpan } != null

					this.isSubscript =
							it.firstOrNull { it is SubscriptSpan } != null

					(it.firstOrNull { it is SizeSpan } as? SizeSpan)
							?.let { this.textSizePt = it.sizePt }

					(it.firstOrNull { it is ColorSpan } as? ColorSpan)
							?.let { this.textColor = it.color }

					(it.firstOrNull { it is BackgroundColorSpan } as? BackgroundColorSpan)
							?.let { this.backgroundColor = it.color }
				}
	}
}
