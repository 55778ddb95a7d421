/*
 * Extension helpers over Android Spanned text: they query spans by range or type, and copy spans
 * from one text into another at an offset.
 */
package unnamed

import android.text.NoCopySpan
import android.text.Spannable
import android.text.Spanned
import com.evretor.text.Spanned2

fun Spannable.spanWhole(span: Any, flags: Int = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) {
	setSpan(span, 0, length, flags)
}

fun <T> Spanned.getSpans(range: IntRange, type: Class<T>): Array<T> {
	return getSpans(range.start, range.sizeInclusive, type)
}

fun Spanned.hasSpan(span: Any) = getSpanStart(span) != -1

fun Spanned.spans(start: Int = 0, end: Int = length): Array<out Any> = getSpans(start, end, Any::class.java)
fun <T> Spanned.spans(type: Class<T>) = getSpans(0, length, type)
fun Spanned.allSpans() = spans(0, length)

fun copySpansTo(
	source: Spanned,
	start: Int,
	end: Int,
	dest: Spannable,
	destStart: Int,
) {
	copySpansTo(source, start..<end, dest, destStart)
}

fun copySpansTo(
	source: Spanned,
	range: IntRange,
	dest: Spannable,
	destStart: Int,
) {
	// Copies every span in the source range except NoCopySpan ones. Spans already attached to dest
	// are skipped, so a span object is never set twice.
	source.getSpans(range, Any::class.java)
		.filterNot { it is NoCopySpan }
		.forEach {
			if (dest.hasSpan(it)) return@forEach
			// Positions are rebased from the range start to destStart, and a start before the
			// range clamps to 0, an end after it to the range end. For range 5..9, span start 3
			// and destStart 2: 3-5=-2, clamped to 0, plus 2 gives 2.
			dest.setSpan(
				it,
				(source.getSpanStart(it) - range.start).coerceAtLeast(0) + destStart,
				(source.getSpanEnd(it).coerceAtMost(range.endOf()) - range.start) + destStart,
				source.getSpanFlags(it),
			)
		}
}

/**
 * A Spanned2 supplies its own span list. Otherwise one SpanData is built per span, with an
 * end-exclusive range.
 */
fun Spanned.toSpanData() =
	if (this is Spanned2) spanData
	else allSpans().map { SpanData(it, getSpanStart(it)..<getSpanEnd(it), getSpanFlags(it)) }

fun Iterable<SpanData>.getSpanStart(span: Any) =
	find { it.span === span }?.start ?: -1

/** End of the range, exclusive: the offset after its last element. */
val IntRange.sizeInclusive get() = last + 1

fun IntRange.endOf() = last + 1

fun Spannable.setWholeSpan(span: Any) = spanWhole(span)

fun <T> Collection<Any>.toArray(type: Class<T>): Array<T> = with(SpanRangeUtils) {
	@Suppress("UNCHECKED_CAST")
	(this@toArray as Collection<T>).toTypedArray(type)
}

fun SpanRangeUtils.overlaps(spanStart: Int, spanEnd: Int, start: Int, end: Int) = rangeContains(spanStart, spanEnd, start, end)

fun SpanRangeUtils.getTag() = tag
