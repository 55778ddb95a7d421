/*
 * Defines Kotlin keyword highlighting and two matchers that recognise property accessor
 * declarations. Each matcher takes the text and a start index and scans forward for a parameter
 * list and an opening brace. It returns either a Position covering the three-letter accessor word
 * or null. The keyword list is registered in the init block on first use and also holds get and
 * set as plain words.
 */
package unnamed

object KotlinLanguage : PatternSet(true) {

    /**
     * Scans from i: the text must read "get" there, then only whitespace up to "(", then anything
     * up to the first ")", then only whitespace up to "{". For "get() {" at 0 the scan stops at
     * the brace at 6, and when findClosingBrace(6, text) returns -1 it yields Position(0, 3); for
     * "getValue()" the "V" after "get" returns null.
     */
    val getterMatcher: Offsetter = OffsetterFactory.fromFunction { text: CharSequence, i: Int ->
        val matched = SourceTextUtils.startsWithAt(text, i, "get")
        if (!matched) {
            return@fromFunction null
        }
        val i2 = i + 3
        var i1 = i2
        while (i1 < text.length) {
            val charAt = text[i1]
            if (charAt == '(') {
                break
            }
            if (!charAt.isWhitespace()) {
                return@fromFunction null
            }
            i1++
        }
        // Consumes the ")" itself, so the brace search starts just after it; without a ")" i1 runs
        // to the end of the text.
        while (i1 < text.length) {
            val charAt = text[i1]
            i1++
            if (charAt == ')') {
                break
            }
        }
        while (i1 < text.length) {
            val charAt = text[i1]
            if (charAt == '{') {
                break
            }
            if (!charAt.isWhitespace()) {
                return@fromFunction null
            }
            i1++
        }
        // The span is only the word, from i to i + 3, never the parentheses or body.
        if (TextScanner.findClosingBrace(i1, text) == -1) {
            Position(i, i2)
        } else null
    }
    /**
     * Same scan as getterMatcher, keyed on "set" instead of "get".
     */
    val setterMatcher: Offsetter = OffsetterFactory.fromFunction { text: CharSequence, i: Int ->
        val matched = SourceTextUtils.startsWithAt(text, i, "set")
        if (!matched) {
            return@fromFunction null
        }
        val i2 = i + 3
        var i1 = i2
        while (i1 < text.length) {
            val charAt = text[i1]
            if (charAt == '(') {
                break
            }
            if (!charAt.isWhitespace()) {
                return@fromFunction null
            }
            i1++
        }
        while (i1 < text.length) {
            val charAt = text[i1]
            i1++
            if (charAt == ')') {
                break
            }
        }
        while (i1 < text.length) {
            val charAt = text[i1]
            if (charAt == '{') {
                break
            }
            if (!charAt.isWhitespace()) {
                return@fromFunction null
            }
            i1++
        }
        if (TextScanner.findClosingBrace(i1, text) == -1) {
            Position(i, i2)
        } else null
    }

    init {
        addKeyword(Regex("package"))
        addKeyword(Regex("as"))
        addKeyword(Regex("typealias"))
        addKeyword(Regex("class"))
        addKeyword(Regex("this"))
        addKeyword(Regex("super"))
        addKeyword(Regex("val"))
        addKeyword(Regex("var"))
        addKeyword(Regex("fun"))
        addKeyword(Regex("for"))
        addKeyword(Regex("null"))
        addKeyword(Regex("true"))
        addKeyword(Regex("false"))
        addKeyword(Regex("is"))
        addKeyword(Regex("in"))
        addKeyword(Regex("throw"))
        addKeyword(Regex("return"))
        addKeyword(Regex("break"))
        addKeyword(Regex("continue"))
        addKeyword(Regex("object"))
        addKeyword(Regex("if"))
        addKeyword(Regex("try"))
        addKeyword(Regex("else"))
        addKeyword(Regex("while"))
        addKeyword(Regex("do"))
        addKeyword(Regex("when"))
        addKeyword(Regex("interface"))
        addKeyword(Regex("typeof"))
        addKeyword(Regex("import"))
        // The lookahead makes init a keyword only when a "{" follows, possibly after whitespace,
        // and leaves the brace out of the match.
        addKeyword(Regex("init(?=\\s*\\{)"))
        addKeyword(Regex("public"))
        addKeyword(Regex("protected"))
        addKeyword(Regex("private"))
        addKeyword(Regex("internal"))
        addKeyword(Regex("abstract"))
        addKeyword(Regex("set"))
        addKeyword(Regex("get"))
    }
}
