/*
 * Background colour span of the office and notes editors; the notes code names it
 * BackgroundStyleSpan.
 */
package unnamed

import com.evretor.app.text.style.Span

class BackgroundColorSpan(color: Int) : android.text.style.BackgroundColorSpan(color), Span {

	fun getColor(): Int = backgroundColor

	@get:JvmName("color_")
	val color: Int
		get() = backgroundColor
}

typealias BackgroundStyleSpan = BackgroundColorSpan
