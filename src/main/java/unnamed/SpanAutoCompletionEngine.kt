/*
 * Extends the Java completion engine by appending one SpanCompletionProvider after the triggers
 * the base engine supplies, and returns that combined list as its triggers.
 */
package unnamed

import com.evretor.editor.java.JavaEditorWindow
import com.evretor.lang.java.autocompletion.JavaAutoCompletionEngine

class SpanAutoCompletionEngine(window: JavaEditorWindow) : JavaAutoCompletionEngine(window) {
    private val providers: List<TriggerCompletionEngine.Trigger>

    override fun getTriggers(): List<TriggerCompletionEngine.Trigger> {
        return providers
    }

    init {
        providers = super.getTriggers() +
            listOf<TriggerCompletionEngine.Trigger>(SpanCompletionProvider(this))
    }
}
