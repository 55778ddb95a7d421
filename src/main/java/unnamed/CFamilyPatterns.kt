/*
 * Defines the C-family patterns that open indentation (braces, control headers, case labels),
 * close it (closing braces), and the comments and literals treated as neutral. Most are regexes;
 * controlHeaderMatcher is a hand-written matcher for a header with no brace.
 */
package unnamed

val openBraceRegex: Offsetter = compile(
	"""\{"""
)

val closeBraceRegex: Offsetter = compile(
	"""\}"""
)

/**
 * Matches only when no '{' or ';' follows anywhere up to the end of input.
 */
val controlRegex: Offsetter = compile(
	"""\b(?:if|else|for|while|do)\b\s*(?:\(.*?\))?(?=[^\{\;]*\z)"""
)

val caseRegex: Offsetter = compile(
	"(?:case|default)(?!.*?\\{)(?!(?:.|\n)*?(?:\\}|break|case|default|return|continue|throw))"
)    // this one made sure that the case condition doesn't have a opening '{' anywhere in the same line

val controlHeaderMatcher: Offsetter = fromFunction { sourceCode, index ->
	val target = listOf("if", "else", "for", "while", "do", "when")
		.firstOrNull { sourceCode.startsWithAt(index, it) }
		?: return@fromFunction null

	val afterParen = (index + target.length)
		.skipSpaces(sourceCode)
		.findClosingParen(sourceCode)
	// return early if there is '{' after the header, or a ';' or '\n' later on
	val afterHeader = afterParen
		.skipSpaces(sourceCode)
		.skipComment(sourceCode, true)
		.skipNewline(sourceCode)
	if(sourceCode[afterHeader] == '{') return@fromFunction null
	// Any ';' or newline after the header, up to the end of the text, rejects the match; otherwise
	// the Position ends at the index of the closing paren.
	for(i in afterHeader.skipComment(sourceCode, true).skipNewline(sourceCode) until sourceCode.length) {
		when(sourceCode[i]) {
			';', '\n' -> return@fromFunction null
		}
	}
	Position(index, afterParen)
}

val CFamilyOffsetters by lazy { listOf(openBraceRegex, controlRegex, caseRegex) }
val CFamilyDeoffsetters by lazy { listOf(closeBraceRegex) }
val CFamilyNeutrals by lazy {
	listOf(lineComment, blockComment, charLiteral, stringLiteral)
}
