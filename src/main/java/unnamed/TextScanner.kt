/*
 * Scanners that recognise a literal, comment or span starting at a given index and return its
 * Position, or null when the index does not start one. findClosing and its wrappers use such
 * scanners to step over strings and comments while counting nested openers and closers. The Int
 * extensions move an index past spaces, a comment or one newline.
 */
package unnamed

val stringLiteral = fromFunction { source, index ->
	if(source[index] != '\"') return@fromFunction null
	var sourceIndex = index + 1
	while(sourceIndex < source.length) {
		// A backslash skips the escaped character. A newline or closing quote ends the literal and
		// is included in the span; an unterminated literal runs to the end.
		when(source[sourceIndex]) {
			'\n', '\"' -> return@fromFunction Position(index, ++sourceIndex)
			'\\' -> sourceIndex += 2
			else -> sourceIndex++
		}
	}
	Position(index, sourceIndex)
}

val charLiteral = fromFunction { source, index_og ->
	var index = index_og + 1
	if(source[index_og] != '\'') return@fromFunction null
	// Accepts exactly one character, or a backslash and one character, before the closing quote;
	// anything longer returns null.
	if(source[index] == '\\') index += 2
	else index++

	if(source[index++] != '\'') return@fromFunction null
	else Position(index_og, index)
}

val singleQuoteString = fromFunction { source, index_og -> //todo: not actually a string in java/kotlin, remove
	var sourceIndex = index_og + 1
	if(source[index_og] != '\'') return@fromFunction null
	while(sourceIndex < source.length) {
		when(source[sourceIndex]) {
			'\n', '\'' -> return@fromFunction Position(index_og, ++sourceIndex)
			'\\' -> sourceIndex += 2
			else -> sourceIndex++
		}
	}
	Position(index_og, sourceIndex)
}


val blockComment = fromFunction { source, index ->
	if(source[index] != '/' || index + 1 == source.length || source[index + 1] != '*') return@fromFunction null //  "/*"
	var sourceIndex = index + 2
	while(sourceIndex < source.length) {
		var char = source[sourceIndex]
		// An unclosed comment runs to the end of the text.
		if(char == '*' && sourceIndex + 1 < source.length && source[sourceIndex + 1] == '/') {
			sourceIndex += 2
			break
		}
		sourceIndex++
	}
	Position(index, sourceIndex)
}

val nestedComment = fromFunction { source, index ->
	if(source[index] != '/' || index + 1 == source.length || source[index + 1] != '*') return@fromFunction null //  "/*"
	var sourceIndex = index + 2
	var nestLevel = 1

	while(sourceIndex < source.length) {
		var char = source[sourceIndex]
		if(char == '*' && sourceIndex + 1 < source.length && source[sourceIndex + 1] == '/') {
			sourceIndex += 2
			if(--nestLevel == 0) break
			continue
		} else if(char == '/' && sourceIndex + 1 < source.length && source[sourceIndex + 1] == '*') {
			sourceIndex += 2
			nestLevel++
			continue
		}
		sourceIndex++
	}
	Position(index, sourceIndex)
}

val lineComment = fromFunction { source, index ->
	if(!source.startsWithAt(index, "//")) return@fromFunction null
	var sourceIndex = index
	while(sourceIndex < source.length) {
		if(source[sourceIndex] == '\n') {
			// The span includes the newline.
			return@fromFunction Position(index, ++sourceIndex)
		}
		sourceIndex++
	}
	Position(index, sourceIndex)
}


/**
 * Find the closing brace "}" in [text] starting from the opening brace at this index
 * while skipping the strings and comments in between
 */
fun Int.findClosingBrace(text: CharSequence): Int {
	return findClosingChar('{', '}', this, text)
}

/**
 * Call this on the opening brace "{", paren "(" or square bracket "["
 *
 * @return the position of closing brace "}", paren ")" or square bracket "]", or -1 if there is none
 */
fun findClosingChar(
	opener: Char, closer: Char, index: Int, text: CharSequence,
	ignore: Collection<Offsetter> = listOf(charLiteral, stringLiteral, lineComment, blockComment),
): Int {
	return findClosing(
		opener.toString(), closer.toString(),
		index, text, ignore
	)
}

fun findClosing(
	opener: CharSequence, closer: CharSequence, index: Int, text: CharSequence,
	ignore: Collection<Offsetter>
): Int {
	if(index == text.length) return -1
	if(!text.startsWithAt(index, opener)) throw IllegalArgumentException("There is no '$opener' at offset $index")
	val pattern = CompoundPattern(ignore)
	var i = index + opener.length
	var nestLevel = 1
	while(i < text.length) {
		when {
			// Ignored spans are skipped as a whole, so brackets inside strings or comments are not
			// counted.
			pattern.lookingAt(i, text) -> {
				val match = pattern.find(text, i)!!
				i = match.end()
			}
			text.startsWithAt(i, opener) -> nestLevel++.also { i += opener.length }
			text.startsWithAt(i, closer) -> {
				// E.g. "{a{b}c}" from 0: the level rises to 2 at index 2, falls to 1 at 4 and to 0
				// at 6, and 6 is returned.
				nestLevel--
				if(nestLevel == 0) return i
				else i += closer.length
			}
			else -> i++
		}
	}
	return -1
}

fun Int.skipComment(text: CharSequence, ignoreSpace: Boolean): Int {
	// Nested comments are tried before line comments; if neither starts here, the index is
	// returned unchanged.
	return listOf(nestedComment, lineComment)
		.firstOrNull { it.lookingAt(this, text) }
		?.find(text, this)
		?.end()
		?: this
}

fun Int.skipSpaces(text: CharSequence): Int {
	for(index in this until text.length) when(text[index]) {
		' ', '\t' -> continue
		else -> return index
	}
	return this // this return will run if the rest of the string is just spaces
}

fun Int.findClosingParen(text: CharSequence): Int {
	if(text[this] != '(') throw IllegalArgumentException("${text[this]} is not a '('")
	return findClosingChar('(', ')', this, text)
}

/**
 * Skips at most one newline.
 */
fun Int.skipNewline(text: CharSequence) = if(text[this] == '\n') this + 1 else this
