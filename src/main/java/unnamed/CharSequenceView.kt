/*
 * Reads characters of a source sequence between start and end by adding start to every index. Only
 * toString copies the characters out.
 */
package unnamed

open class CharSequenceView(
	val start: Int,
	val end: Int,
	private val source: CharSequence
) : CharSequence {
	override val length: Int = end - start
	/**
	 * Subclasses override text to return a narrower type, and every read goes through it.
	 */
	open val text get() = source
	override fun get(index: Int): Char {
		return text[start + index]
	}

	override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
		return text.subSequence(start + startIndex, start + endIndex)
	}

	override fun hashCode(): Int {
		return text.hashCode() * start * end
	}

	override fun toString(): String {
		val builder = StringBuilder(end - start)
		for (i in start..<end)
			builder.append(text[i])
		return builder.toString()
	}
}
