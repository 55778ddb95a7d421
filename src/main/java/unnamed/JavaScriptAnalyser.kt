/*
 * Reports the syntax errors and warnings of a JavaScript editor's text, found by parsing it with
 * Mozilla Rhino's parser (the engine the window's Run uses), plus the TODO lines, the way
 * EcjAnalyser reports ecj's findings for Java.
 */
package unnamed

import com.evretor.editor.javascript.JavaScriptEditorWindow
import com.evretor.ide.Analyser
import com.evretor.ide.Problem
import org.mozilla.javascript.CompilerEnvirons
import org.mozilla.javascript.Context
import org.mozilla.javascript.ErrorReporter
import org.mozilla.javascript.EvaluatorException
import org.mozilla.javascript.Parser
import java.util.regex.Pattern

class JavaScriptAnalyser(editor: JavaScriptEditorWindow) : Analyser(editor) {

    override fun analyse() {
        val file = editor.uri
        val text = editor.text.toString()
        val problems = ArrayList<Problem>()

        // Rhino's lines are 1-based, the editor's 0-based
        val reporter = object : ErrorReporter {
            override fun warning(message: String, sourceName: String?, line: Int, lineSource: String?, lineOffset: Int) {
                problems.add(Problem(Problem.Type.WARNING, message, file, line - 1))
            }

            override fun error(message: String, sourceName: String?, line: Int, lineSource: String?, lineOffset: Int) {
                problems.add(Problem(Problem.Type.ERROR, message, file, line - 1))
            }

            override fun runtimeError(message: String, sourceName: String?, line: Int, lineSource: String?, lineOffset: Int): EvaluatorException {
                return EvaluatorException(message, sourceName, line, lineSource, lineOffset)
            }
        }
        val environment = CompilerEnvirons()
        environment.languageVersion = Context.VERSION_ES6
        environment.setRecoverFromErrors(true)
        environment.errorReporter = reporter
        try {
            Parser(environment, reporter).parse(text, file.toString(), 1)
        } catch (e: EvaluatorException) {
            // The parser gives up on an error it cannot recover from; that one is reported already
        }

        val todoMatcher = Pattern.compile("(todo)|\n", Pattern.CASE_INSENSITIVE).matcher(text)
        var line = 0
        while (todoMatcher.find()) {
            if (todoMatcher.group(1) != null) {
                problems.add(Problem(Problem.Type.TODO, "TODO", file, line))
            } else {
                ++line
            }
        }
        publishProblems(problems)
    }
}
