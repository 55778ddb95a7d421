/*
 * Fires on whitespace typed after the word "import" and then returns the engine's prepared
 * completion list.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion
import com.evretor.lang.java.autocompletion.JavaAutoCompletionEngine

class ImportCompletionProvider
    (private val engine: JavaAutoCompletionEngine) : TriggerCompletionEngine.Trigger() {
    override fun matches(index: Int, text: Editable): Boolean {
        if (index == UNDER) return false
        if (!text[index].isWhitespace()) return false
        val start = index - 1
        var i = start
        while (i >= 0 && text[i].isWhitespace()) i--
        // Not enough text before the whitespace to hold "import"
        if (i < 5) return false
        // For "import " with the cursor on the space, i lands on the final 't' and the six
        // characters ending there are compared.
        return text.subSequence(i - 5, i + 1).toString() == "import"
    }

    override fun getCompletions(index: Int, text: Editable): List<Completion> {

        // The list is returned as the engine holds it, without filtering by any typed prefix.
        return engine.context2.completions as List<Completion>
    }
}
