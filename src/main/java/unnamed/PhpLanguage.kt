/*
 * Defines PHP highlighting: region markers for PHP code, patterns for variables, single-quoted
 * strings and hash comments, and the keyword list. Unlike the other language sets, it calls the
 * PatternSet constructor with no arguments. Only the keywords and the elseif pattern are
 * registered in init; callers apply the other values themselves.
 */
package unnamed

object PhpLanguage : PatternSet() {

    /**
     * The opening pattern matches "<?php" or the short form "<?=", and the closing pattern matches
     * "?>".
     */
    val phpTags = RegexPair(OffsetterFactory.compile("<\\?php|<\\?="), OffsetterFactory.compile("\\?>"))
    /**
     * "$user_1" matches whole, while "$1x" does not match, because the first character after the
     * dollar sign must be a letter or underscore.
     */
    val variablePattern = ("\\$[a-zA-Z_][a-zA-Z0-9_]*").toRegex()
    /**
     * A quote counts only when not preceded by a lone backslash, so \' is skipped but \\' is not;
     * an unterminated string runs to the next newline or the end of input.
     */
    val stringPattern = "(?<![^\\\\]\\\\)\'(.*?(?<![^\\\\]\\\\)'|(.*?(\n|\\z)))".toRegex()
    /**
     * Multiline mode lets ^ match at every line start, so a line whose first non-space character
     * is # is matched through its newline.
     */
    val commentPattern = "(?m)^\\s*#.*?(\n|\\z)".toRegex()

    init {
        // Keywords with a lookahead match only when a "(" follows; array and __halt_compiler need
        // it immediately, while the others allow whitespace first.
        addKeyword(Regex("__halt_compiler(?=\\()"))
        addKeyword(Regex("abstract"))
        addKeyword(Regex("and"))
        addKeyword(Regex("array(?=\\()"))
        addKeyword(Regex("as"))
        addKeyword(Regex("break"))
        addKeyword(Regex("callable"))
        addKeyword(Regex("case"))
        addKeyword(Regex("catch"))
        addKeyword(Regex("class"))
        addKeyword(Regex("clone"))
        addKeyword(Regex("const"))
        addKeyword(Regex("continue"))
        addKeyword(Regex("declare"))
        addKeyword(Regex("default"))
        addKeyword(Regex("die(?=\\s*\\()"))
        addKeyword(Regex("do"))
        addKeyword(Regex("echo"))
        addKeyword(Regex("else"))
        addKeyword(Regex("elseif"))
        addKeyword(Regex("empty(?=\\s*\\()"))
        addKeyword(Regex("enddeclare"))
        addKeyword(Regex("endfor"))
        addKeyword(Regex("endforeach"))
        addKeyword(Regex("endif"))
        addKeyword(Regex("endswitch"))
        addKeyword(Regex("endwhile"))
        addKeyword(Regex("eval(?=\\s*\\()"))
        addKeyword(Regex("exit(?=\\s*\\()"))
        addKeyword(Regex("extends"))
        addKeyword(Regex("final"))
        addKeyword(Regex("finally"))
        addKeyword(Regex("for"))
        addKeyword(Regex("foreach"))
        addKeyword(Regex("function"))
        addKeyword(Regex("global"))
        addKeyword(Regex("goto"))
        addKeyword(Regex("if"))
        addKeyword(Regex("implements"))
        addKeyword(Regex("include"))
        addKeyword(Regex("include_once"))
        addKeyword(Regex("instanceof"))
        addKeyword(Regex("insteadof"))
        addKeyword(Regex("interface"))
        addKeyword(Regex("isset(?=\\s*\\()"))
        addKeyword(Regex("list(?=\\s*\\()"))
        addKeyword(Regex("namespace"))
        addKeyword(Regex("new"))
        addKeyword(Regex("or"))
        addKeyword(Regex("print"))
        addKeyword(Regex("private"))
        addKeyword(Regex("protected"))
        addKeyword(Regex("public"))
        addKeyword(Regex("require"))
        addKeyword(Regex("require_once"))
        addKeyword(Regex("return"))
        addKeyword(Regex("static"))
        addKeyword(Regex("switch"))
        addKeyword(Regex("throw"))
        addKeyword(Regex("trait"))
        addKeyword(Regex("try"))
        addKeyword(Regex("unset(?=\\s*\\()"))
        addKeyword(Regex("use"))
        addKeyword(Regex("var"))
        addKeyword(Regex("while"))
        addKeyword(Regex("xor"))

        addKeyword(Regex("yield"))

        // Matches elseif, optionally followed directly by a parenthesised condition, only when no
        // "{" or ";" appears after it up to the end of the text: "elseif($a)" at the end matches,
        // "elseif($a) {" does not.
        addOffsetter(Regex("\\b(?:elseif)\\b(?:\\(.*?\\))?(?=[^\\{\\;]*\\z)"))
    }

}
