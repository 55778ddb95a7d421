/*
 * Sets up HTML autocompletion on TriggerCompletionEngine with tag, attribute and file-path
 * triggers, prefix trimming switched on, and case sensitivity reported as off. After the base
 * engine inserts a chosen completion, a suffix picked by the completion's type is typed after it.
 */
package com.evretor.lang.html

import com.evretor.editor.markup.HtmlEditorWindow
import com.evretor.lang.Completion
import unnamed.CompletionItem
import unnamed.CompletionScope
import unnamed.FileCompletion
import unnamed.FilePathCompletionProvider
import unnamed.HtmlAttributeTrigger
import unnamed.HtmlTagTrigger
import unnamed.TriggerCompletionEngine
import unnamed.TriggerCompletionEngine.Trigger

class HtmlAutoCompletionEngine(window: HtmlEditorWindow) : TriggerCompletionEngine(window) {

    private val completionEnabled = true

    private var fallbackEnabled = false

    /**
     * FilePathCompletionProvider is given this engine itself, while the two HTML triggers are
     * shared objects.
     */
    private val providers = listOf<Trigger>(
            HtmlTagTrigger,
            HtmlAttributeTrigger,
            FilePathCompletionProvider(this)
    )

    override fun getTriggers(): List<Trigger> {
        return providers
    }

    override fun getShouldTrimPrefix(): Boolean {
        return completionEnabled
    }

    override fun isCaseSensitive(): Boolean {
        return fallbackEnabled
    }

    override fun insertCompletion(completion: Completion) {
        super.insertCompletion(completion)
        // A CompletionItem gets a space. A CompletionScope gets =" so an attribute name such as
        // class becomes class=" with its value to follow. A directory FileCompletion gets / so the
        // next path segment can be typed. A plain file, or any other type, gets nothing extra.
        when (completion) {
            is CompletionItem -> {
                editorView.insertText(" ")
            }
            is CompletionScope -> {
                editorView.insertText("=\"")
            }
            is FileCompletion -> {
                if (completion.isDirectory)
                    editorView.insertText("/")
            }
        }
    }

    companion object {
        private val TAG = HtmlAutoCompletionEngine::class.java.simpleName
    }

}
