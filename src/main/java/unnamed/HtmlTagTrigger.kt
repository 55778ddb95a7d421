/*
 * Element names after '<'.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

object HtmlTagTrigger : TriggerCompletionEngine.Trigger() {

    override fun matches(triggerPos: Int, content: Editable): Boolean {
        // Negative positions, including EditorConstants.startIndex() at -2, return false before
        // content is read, so no tags are offered at the very start of the text.
        if (triggerPos < 0) return false
        return content[triggerPos] == '<'
    }

    override fun getCompletions(triggerPos: Int, content: Editable): List<Completion> = BracketCompletions.allItems
}
