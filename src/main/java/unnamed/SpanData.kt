/*
 * Records one span object with its range and flags. Equality compares the span object by identity.
 */
package unnamed

class SpanData(val span: Any, var range: IntRange, val flags: Int) {

	val start get() = range.first
	val end get() = range.sizeInclusive

	fun applyRange(range: IntRange) {
		this.range = range
	}

	override fun equals(other: Any?) = other is SpanData && other.span === span

	override fun hashCode(): Int {
		return span.hashCode()
	}

	override fun toString(): String {
		return span.toString()
	}
}
