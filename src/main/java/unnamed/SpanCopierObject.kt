/*
 * The object form NoteXml calls of SpanCopier.kt's top-level Spanned helpers.
 */
package unnamed

import android.text.Spannable
import android.text.Spanned

/**
 * Each member only forwards to a top-level Spanned or Spannable helper of this package, so code
 * that needs an object receiver can reach those helpers without extension-call syntax.
 */
object SpanCopier {
	fun getAllSpans(text: Spanned): Array<out Any> = text.allSpans()

	fun setWholeSpan(text: Spannable, span: Any) = text.spanWhole(span)

	fun copySpans(source: Spanned, start: Int, end: Int, dest: Spannable, destStart: Int) = copySpansTo(source, start, end, dest, destStart)

	/**
	 * The range is passed on whole, so whether its last index is copied is decided by copySpansTo.
	 */
	fun copySpans(source: Spanned, range: IntRange, dest: Spannable, destStart: Int) = copySpansTo(source, range, dest, destStart)

	fun <T> getSpansIn(text: Spanned, range: IntRange, type: Class<T>): Array<T> = text.getSpans(range, type)

	fun spanDataOf(text: Spanned) = text.toSpanData()
}
