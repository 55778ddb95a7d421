/*
 * Groovy's own highlighting patterns: its keywords and its string forms (single, triple-single,
 * double and triple-double quoted, slashy and dollar-slashy). The string patterns stop at an
 * unescaped closing delimiter, or run to the end of the text when unterminated.
 */
package unnamed

object GroovyPatterns {
    private val keywordPattern = Regex("\\b(?:as|assert|break|case|catch|class|const|continue|def|default|do|else|enum|extends|false|finally|for|goto|if|implements|import|in|instanceof|interface|new|null|package|return|super|switch|this|throw|throws|trait|true|try|var|while|boolean|byte|char|short|int|long|float|double|void|public|protected|private|static|final|abstract|synchronized|transient|volatile|native)\\b")

    private val singleQuoted = "'(?!'')(?:\\\\.|[^'\\\\\\n])*(?:'|\\n|\\z)".compile()

    private val tripleSingleQuoted = "(?s)'''.*?(?:'''|\\z)".compile()

    private val doubleQuoted = "\"(?!\"\")(?:\\\\.|[^\"\\\\\\n])*(?:\"|\\n|\\z)".compile()

    private val tripleDoubleQuoted = "(?s)\"\"\".*?(?:\"\"\"|\\z)".compile()

    // A slash starts a string only where a value may begin, so division is left alone
    private val slashy = "(?<=[=(,:\\[{;!&|?+~]|^|\\breturn)\\s*/(?![/*])(?:\\\\/|[^/\\n])+/".compile()

    private val dollarSlashy = "(?s)\\$/.*?(?:/\\$|\\z)".compile()

    fun keywords() = keywordPattern

    fun singleQuotedStrings() = singleQuoted

    fun tripleSingleQuotedStrings() = tripleSingleQuoted

    fun doubleQuotedStrings() = doubleQuoted

    fun tripleDoubleQuotedStrings() = tripleDoubleQuoted

    fun slashyStrings() = slashy

    fun dollarSlashyStrings() = dollarSlashy
}
