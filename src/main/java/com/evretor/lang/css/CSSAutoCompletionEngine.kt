/*
 * Sets up CSS autocompletion on TriggerCompletionEngine by overriding the hooks the base engine
 * asks for. These are a fixed list of CSS triggers, prefix trimming switched on, and case
 * sensitivity reported as off. It also has an insert step that may show info instead of inserting,
 * or append a separator once the base engine has inserted the name.
 */
package com.evretor.lang.css

import com.evretor.editor.css.CSSEditorWindow
import com.evretor.lang.Completion
import unnamed.AtRuleTrigger
import unnamed.BracketTrigger
import unnamed.CompletionScope
import unnamed.CssPropertyCompletion
import unnamed.CssPropertyTrigger
import unnamed.CssPseudoTrigger
import unnamed.CssSelectorTrigger
import unnamed.CssTerminatorMatcher
import unnamed.CssValueTrigger
import unnamed.TriggerCompletionEngine
import unnamed.TriggerCompletionEngine.Trigger

class CSSAutoCompletionEngine(window: CSSEditorWindow) : TriggerCompletionEngine(window) {

    private val completionEnabled = true

    private var fallbackEnabled = false

    /**
     * Built once per engine and handed back unchanged by getTriggers, so the base engine gets
     * these triggers in exactly this order.
     */
    private val providers = listOf<Trigger>(
            CssTerminatorMatcher,
            CssSelectorTrigger,
            CssPropertyTrigger,
            CssValueTrigger,
            BracketTrigger,
            CssPseudoTrigger,
            AtRuleTrigger
    )

    override fun getTriggers(): List<Trigger> {
        return providers
    }

    override fun getShouldTrimPrefix(): Boolean {
        return completionEnabled
    }

    /**
     * fallbackEnabled starts false and nothing in this class reassigns it, so this always reports
     * case-insensitive matching.
     */
    override fun isCaseSensitive(): Boolean {
        return fallbackEnabled
    }

    override fun insertCompletion(completion: Completion) {
        // Entries containing '<' are shown as info instead of being inserted.
        if (completion.name.contains('<')) {
            showInfo(completion)
            return
        }
        super.insertCompletion(completion)
        // Only scope and property completions get ": " after the base insertion, so the value can
        // follow the name; every other completion type gets nothing appended.
        if (completion is CompletionScope || completion is CssPropertyCompletion) {
            editorView.insertText(": ")
        }
    }

    companion object {

        private val TAG = CSSAutoCompletionEngine::class.java.simpleName
    }
}
