/*
 * Property names where a declaration starts: after '{' or ';' (and the spaces after them) in a block.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

object CssPropertyTrigger : TriggerCompletionEngine.Trigger() {

    override fun matches(triggerPos: Int, content: Editable): Boolean {
        if (triggerPos < 0) return false
        val i = if (content[triggerPos].isWhitespace()) findWhitespace(triggerPos, content) else triggerPos
        if (i == -1) return false
        return (content[i] == '{' || content[i] == ';') && isInCssBlock(i, content)
    }

    override fun getCompletions(triggerPos: Int, content: Editable): List<Completion> = getProperties()
}
