/*
 * Provides a trigger base that fires only on a dot, leaving completions to subclasses.
 */
package unnamed

import android.text.Editable

/**
 * A [TriggerCompletionEngine.Trigger] that fires on a dot ('.')
 */
abstract class CompletionProviderBase : TriggerCompletionEngine.Trigger() {
    final override fun matches(index: Int, text: Editable): Boolean {
        // UNDER is rejected before the text is indexed.
        if (index == UNDER) return false
        return text[index] == '.'
    }

}

typealias MemberAccessCompletionProvider = CompletionProviderBase
