/*
 * Pseudo-classes and pseudo-elements before a ':' of a selector, outside the blocks. The names
 * carry their colons (":hover", "::after"), so the trigger is the character before the first one.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

object CssPseudoTrigger : TriggerCompletionEngine.Trigger() {

    override fun matches(triggerPos: Int, content: Editable): Boolean {
        return if (triggerPos == EditorConstants.startIndex()) {
            content[0] == ':'
        } else {
            content[triggerPos] != ':' && content[triggerPos + 1] == ':' && !isInCssBlock(triggerPos, content)
        }
    }

    override fun getCompletions(triggerPos: Int, content: Editable): List<Completion> =
        getPseudoClasses() + getPseudoElements()
}
