/*
 * Defines the keywords used to highlight JavaScript, plus a pair of patterns marking where a
 * script block starts and ends. The singleton extends PatternSet with the flag true and registers
 * every keyword in its init block, so the list is built once, when the object is first used. The
 * scriptTags pair is not registered; it is a separate value that callers read directly.
 */
package unnamed

object JavaScriptLanguage : PatternSet(true) {
    /**
     * The first pattern begins with "<script" and ends at a ">", the second is the literal closing
     * tag; both go through OffsetterFactory.compile rather than being added as keywords.
     */
    val scriptTags = RegexPair(OffsetterFactory.compile("<script[^>]*>"), OffsetterFactory.compile("</script>"))

    init {
        // Each entry is a bare word pattern with no anchors or word boundaries of its own; the
        // list covers current reserved words along with type-like words such as int, byte and
        // synchronized.
        addKeyword(Regex("abstract"))
        addKeyword(Regex("arguments"))
        addKeyword(Regex("await"))
        addKeyword(Regex("boolean"))
        addKeyword(Regex("break"))
        addKeyword(Regex("byte"))
        addKeyword(Regex("case"))
        addKeyword(Regex("catch"))
        addKeyword(Regex("char"))
        addKeyword(Regex("class"))
        addKeyword(Regex("const"))
        addKeyword(Regex("continue"))
        addKeyword(Regex("debugger"))
        addKeyword(Regex("default"))
        addKeyword(Regex("delete"))
        addKeyword(Regex("do"))
        addKeyword(Regex("double"))
        addKeyword(Regex("else"))
        addKeyword(Regex("enum"))
        addKeyword(Regex("eval"))
        addKeyword(Regex("export"))
        addKeyword(Regex("extends"))
        addKeyword(Regex("false"))
        addKeyword(Regex("final"))
        addKeyword(Regex("finally"))
        addKeyword(Regex("float"))
        addKeyword(Regex("for"))
        addKeyword(Regex("function"))
        addKeyword(Regex("goto"))
        addKeyword(Regex("if"))
        addKeyword(Regex("implements"))
        addKeyword(Regex("import"))
        addKeyword(Regex("in"))
        addKeyword(Regex("instanceof"))
        addKeyword(Regex("int"))
        addKeyword(Regex("interface"))
        addKeyword(Regex("let"))
        addKeyword(Regex("long"))
        addKeyword(Regex("native"))
        addKeyword(Regex("new"))
        addKeyword(Regex("null"))
        addKeyword(Regex("package"))
        addKeyword(Regex("private"))
        addKeyword(Regex("protected"))
        addKeyword(Regex("public"))
        addKeyword(Regex("return"))
        addKeyword(Regex("short"))
        addKeyword(Regex("static"))
        addKeyword(Regex("super"))
        addKeyword(Regex("switch"))
        addKeyword(Regex("synchronized"))
        addKeyword(Regex("this"))
        addKeyword(Regex("throw"))
        addKeyword(Regex("throws"))
        addKeyword(Regex("transient"))
        addKeyword(Regex("true"))
        addKeyword(Regex("try"))
        addKeyword(Regex("typeof"))
        addKeyword(Regex("var"))
        addKeyword(Regex("void"))
        addKeyword(Regex("volatile"))
        addKeyword(Regex("while"))
        addKeyword(Regex("with"))
        addKeyword(Regex("yield"))
    }

}
