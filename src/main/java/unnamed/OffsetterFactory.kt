/*
 * Builds Offsetters, either from regex source text through RegexPattern or from a lambda that
 * returns a Position.
 */
package unnamed

fun CharSequence.compile(): Offsetter {
	// The text becomes a Regex with default options.
	return Regex(toString()).compileRegex()
}

fun Regex.compileRegex(): Offsetter {
	return RegexPattern(this)
}

// The builders above under the names their callers use
object OffsetterFactory {
	fun create(regex: Regex) = regex.compileRegex()
	fun fromRegex(regex: Regex) = regex.compileRegex()
	fun compile(regex: CharSequence) = regex.compile()
	fun fromFunction(lambda: (text: CharSequence, start: Int) -> Position?) = unnamed.fromFunction(lambda)
}

// Exceptions thrown by the lambda are logged and treated as no match
fun fromFunction(lambda: (text: CharSequence, start: Int) -> Position?): Offsetter = LambdaPattern { text, start ->
	try {
		lambda(text, start)
	} catch (e: Exception) {
		e.printStackTrace()
		null
	}
}
