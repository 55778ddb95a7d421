/*
 * Text size span of the office and notes editors: the size is kept in the unit it was given
 * (TypedValue.COMPLEX_UNIT_PT from TextFormatter, RichTextFilter and NoteXml) and turned into
 * pixels with the context's display metrics when the text is measured or drawn.
 */
package unnamed

import android.content.Context
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.util.TypedValue
import com.evretor.app.text.style.Span

class SizeSpan(context: Context, private val size: Float, private val unit: Int) : MetricAffectingSpan(), Span {

	private val metrics = context.resources.displayMetrics

	fun getSize(): Float = size

	val sizePt: Float
		get() = TypedValue.applyDimension(unit, size, metrics) / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1f, metrics)

	override fun updateMeasureState(paint: TextPaint) {
		paint.textSize = TypedValue.applyDimension(unit, size, metrics)
	}

	override fun updateDrawState(paint: TextPaint) {
		updateMeasureState(paint)
	}
}
