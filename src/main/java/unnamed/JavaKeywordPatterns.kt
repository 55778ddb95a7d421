/*
 * Collects Java's reserved words and the literals true, false and null as individual patterns in a
 * PatternSet. Their combined pattern is used by ExpressionPathParser inside "^(...\\b ?)+" to
 * strip keywords from the front of a member-access chain before it is split. The patterns carry no
 * word boundaries themselves; the caller's \\b supplies them.
 */
package unnamed

object JavaKeywordPatterns:PatternSet() {

    /**
     * Matches an annotation with optional arguments
     */
    var annotationPattern = "@[^\\s\\(]*(\\(.*?\\))?(\\s|\\Z)?";

    /**
     * Offers the same combined pattern as getPattern under a clearer name.
     */
    fun keywords() = getPattern()

    /**
     * Every entry is a literal word. Order of registration matters only to the extent PatternSet
     * builds its alternation from it.
     */
    init {
        addKeyword(Regex("abstract"))
        addKeyword(Regex("assert"))
        addKeyword(Regex("boolean"))
        addKeyword(Regex("break"))
        addKeyword(Regex("byte"))
        addKeyword(Regex("case"))
        addKeyword(Regex("catch"))
        addKeyword(Regex("char"))
        addKeyword(Regex("class"))
        addKeyword(Regex("const"))
        addKeyword(Regex("continue"))
        addKeyword(Regex("default"))
        addKeyword(Regex("do"))
        addKeyword(Regex("double"))
        addKeyword(Regex("else"))
        addKeyword(Regex("enum"))
        addKeyword(Regex("extends"))
        addKeyword(Regex("final"))
        addKeyword(Regex("finally"))
        addKeyword(Regex("float"))
        addKeyword(Regex("for"))
        // const and goto are reserved in Java though unused, so they are stripped like any
        // keyword.
        addKeyword(Regex("goto"))
        addKeyword(Regex("if"))
        addKeyword(Regex("implements"))
        addKeyword(Regex("import"))
        addKeyword(Regex("instanceof"))
        addKeyword(Regex("int"))
        addKeyword(Regex("interface"))
        addKeyword(Regex("long"))
        addKeyword(Regex("native"))
        // Because new, super and this are in this set, ExpressionPathParser checks for those
        // prefixes first so that such chains keep their receiver.
        addKeyword(Regex("new"))
        addKeyword(Regex("package"))
        addKeyword(Regex("private"))
        addKeyword(Regex("protected"))
        addKeyword(Regex("public"))
        addKeyword(Regex("return"))
        addKeyword(Regex("short"))
        addKeyword(Regex("static"))
        addKeyword(Regex("strictfp"))
        addKeyword(Regex("super"))
        addKeyword(Regex("switch"))
        addKeyword(Regex("synchronized"))
        addKeyword(Regex("this"))
        addKeyword(Regex("throw"))
        addKeyword(Regex("throws"))
        addKeyword(Regex("transient"))
        addKeyword(Regex("try"))
        addKeyword(Regex("void"))
        addKeyword(Regex("volatile"))
        addKeyword(Regex("while"))
        // true, false and null are literals, not keywords, but are listed so they are matched the
        // same way.
        addKeyword(Regex("true"))
        addKeyword(Regex("false"))
        addKeyword(Regex("null"))
    }
}
