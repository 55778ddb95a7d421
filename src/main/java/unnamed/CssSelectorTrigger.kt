/*
 * Element names after a combinator (space, '>', '+', '~') of a selector, outside the blocks.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

object CssSelectorTrigger : TriggerCompletionEngine.Trigger() {

    override fun matches(triggerPos: Int, content: Editable): Boolean {
        if (triggerPos < 0) return false
        val c = content[triggerPos]
        return (c == '>' || c == '+' || c == '~' || c.isWhitespace()) && !isInCssBlock(triggerPos, content)
    }

    override fun getCompletions(triggerPos: Int, content: Editable): List<Completion> = defaultCssCompletions()
}
