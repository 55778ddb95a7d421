/*
 * Text colour span of the office and notes editors.
 */
package unnamed

import android.text.style.ForegroundColorSpan
import com.evretor.app.text.style.Span

class ColorSpan(color: Int) : ForegroundColorSpan(color), Span {

	fun getColor(): Int = foregroundColor

	@get:JvmName("color_")
	val color: Int
		get() = foregroundColor
}
