/*
 * Turns the member-access chain that ends at a cursor into its segments. extractExpression walks
 * backward from the position over identifiers, dots, whitespace and bracketed groups to find where
 * the chain starts, then tidies it. splitExpression cuts that text at dots, keeping each call's
 * parentheses whole inside one segment.
 */
package unnamed

import android.util.Log
import java.util.Stack

object ExpressionPathParser {
    private val TAG = ExpressionPathParser::class.java.simpleName
    fun splitExpression(position: Int, contents: String): List<String> {
        // Indexing becomes its own segment: "arr[0].x" becomes "arr.[0].x", giving "arr" and
        // "[0]".
        var expression = extractExpression(position, contents).replace("[", ".[")
        val tokens = Stack<String>()
        val token = StringBuilder()
        var i = 0
        // A leading constructor call is kept as one segment up to the first ')', so its argument
        // list must contain no ')'.
        if (expression.matches("new.*".toRegex())) {
            // Allow new Obj(...).call
            // Assuming argument won't have close bracket, startIndex is 0
            val closeBracketIndex = expression.indexOf(')', 0)
            val sub = expression.substring(0, closeBracketIndex + 1)
            tokens.push(sub)
            expression = expression.substring(closeBracketIndex + 1)
        }
        while (i < expression.length) {
            if (expression[i] == '.') {
                // A segment is pushed only when a dot closes it, so text after the last dot is
                // never returned: "a.b(c).d" yields "a" and "b(c)".
                tokens.push(token.toString())
                token.setLength(0)
            } else if (expression[i] == '(') {
                // Jumping to the matching ')' keeps dots inside arguments from splitting the
                // segment. An unmatched '(' takes the rest of the text and ends the scan.
                val lclose = SourceTextUtils.findClosingParen(i, expression)
                if (lclose == -1) {
                    // INVALID
                    token.append(expression.substring(i))
                    break
                } else {
                    token.append(expression.substring(i, lclose + 1))
                    i = lclose
                }
            } else {
                token.append(expression[i])
            }
            i++
        }

        return tokens
    }

    /**
     * Extracts the member-access chain that ends at [position]
     */
    private fun extractExpression(position: Int, contents: String): String {
        // Go to the last identifier part of the chain
        var i = position - 1
        // Each pass steps back one segment. The loop ends when the search for a character that
        // cannot be part of the chain returns i itself.
        while (true) {
            var idEnd = i
            var newI: Int
            if (contents[i] == ')') {
                // A ')' is skipped back to its '(' only when nothing but whitespace separates it
                // from the next dot. Brackets below are always skipped.
                if (contents.indexOf('.', i) != -1 && contents.substring(i + 1, contents.indexOf('.', i))
                        .matches("\\s*".toRegex())
                ) { // this is followed by dot like the.method.call...
                    newI = SourceTextUtils.findMatchingBackward("()", i, contents)
                    idEnd = newI - 1
                }
            } else if (contents[i] == ']') {
                newI = SourceTextUtils.findMatchingBackward("[]", i, contents)
                idEnd = newI - 1
            }

            // Identify the identifier
            val t = SourceTextUtils.indexOfLastMatch(idEnd + 1, "[^\\w\\.\\s]|\\A", contents)
            if (t == i) {
                var expression = contents.substring(t + 1, position + 1)
                expression = expression.replace("\\s+".toRegex(),
                    " ") // Collapse line breaks and runs of whitespace inside the chain
                expression = expression.trim { it <= ' ' }
                // Leading keywords such as "return" are stripped, turning "return foo.bar" into
                // "foo.bar". Chains starting with "new ", "this." or "super." keep their keyword.
                if (!expression.startsWith("new ") && !expression.startsWith("this.") && !expression.startsWith("super.")) expression =
                    expression.replaceFirst(("^(" + JavaKeywordPatterns.getPattern() + "\\b ?)+").toRegex(), "")
                Log.i(TAG, "Lexing $expression")
                return expression
            }
            i = t
        }
    }
}

typealias ExpressionSplitter = ExpressionPathParser
