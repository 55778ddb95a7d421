package unnamed

import com.evretor.editor.java.JavaEditorWindow
import com.evretor.lang.java.autocompletion.JavaAutoCompletionEngine

class SpanAutoCompletionEngine(window: JavaEditorWindow) : JavaAutoCompletionEngine(window) {
    private val completions2: List<TriggerCompletionEngine.Trigger>

    override fun getTriggers(): List<TriggerCompletionEngine.Trigger> {
        return completions2
    }

    init {
        completions2 = super.getTriggers() +
            listOf<TriggerCompletionEngine.Trigger>(SpanCompletionProvider(this))
    }
}
