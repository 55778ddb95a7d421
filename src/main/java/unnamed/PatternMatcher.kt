/*
 * Steps through successive matches of an Offsetter over one text, keeping the last successful
 * match so the group accessors can read it. setRange bounds the start indexes that matchAt accepts
 * and clears the stored match, and matchNext resumes the search from the previous match end.
 */
package unnamed

open class PatternMatcher(private val pattern: Offsetter, private val text: CharSequence) {
	private var from: Int? = null
	private var to: Int? = null
	private var matchState: PatternMatch? = null
	protected val match: PatternMatch?
		get() = matchState

	fun matchNext(): Boolean {
		// Resumes at the previous match end, else at the range start, else at 0. For example, a
		// match ending at 7 starts the next search at 7. An empty match resumes one further, so
		// that it is not found again, and one at the text's end is the last.
		val last = match
		if (last != null && last.start(0) == last.end(0)) return last.end(0) < text.length && matchAt(last.end(0) + 1)
		return matchAt((match?.end(0) ?: from) ?: 0)
	}

	fun matchAt(i: Int): Boolean {
		if (from!=null && i < from!!) return false
		if (to!=null && i >= to!!) return false
		// A failed search keeps the previous match
		matchState = pattern.find(text, i) ?: return false
		return true
	}

	fun setRange(from: Int, to: Int) {
		this.from=from
		this.to=to
		matchState = null
	}

	/**
	 * Group accessors throw until a matchAt call has succeeded.
	 */
	private val current
		get() = matchState ?: throw IllegalStateException("No successful match so far")
	fun groupStart(group: Int=0) = current.start(group)
	fun groupEnd(group: Int=0) = current.end(group)
	fun group(): CharSequence {
		return group(0)!!
	}
	fun group(group: Int): CharSequence? = current.group(group)

	// The java.util.regex.Matcher-style names callers use for the members above
	fun find() = matchNext()
	fun find(i: Int) = matchAt(i)
	fun region(from: Int, to: Int) = setRange(from, to)
	fun start() = groupStart()
	fun end() = groupEnd()
	fun from() = groupStart()
	fun to() = groupEnd()
	val value: CharSequence
		get() = group()

	override fun toString(): String {
		return match?.group()?.toString() ?: ""
	}
}
