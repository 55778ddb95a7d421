/*
 * Attribute names at a space inside a start tag: the global attributes and those of the tag's
 * element (CompletionItem.attributes).
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

object HtmlAttributeTrigger : TriggerCompletionEngine.Trigger() {

    override fun matches(triggerPos: Int, content: Editable): Boolean {
        if (triggerPos < 0 || !content[triggerPos].isWhitespace()) return false
        val tagStart = findTagStart(triggerPos, content)
        if (tagStart == -1) return false
        // The tag name comes first, and a quote left open means the space is inside a value
        val inTag = content.subSequence(tagStart, triggerPos).toString()
        return inTag.matches(Regex("<[\\w-]+(\\s.*)?", RegexOption.DOT_MATCHES_ALL)) && inTag.count { it == '"' } % 2 == 0
    }

    override fun getCompletions(triggerPos: Int, content: Editable): List<Completion> {
        val tagStart = findTagStart(triggerPos, content)
        val tagName = Regex("[\\w-]+").find(content, tagStart + 1)?.value ?: return BracketCompletions.baseScopes
        val item = BracketCompletions.allItems.find { it.name.equals(tagName, ignoreCase = true) }
        return item?.attributes ?: BracketCompletions.baseScopes
    }

    // The '<' of the tag that is open at pos, or -1
    private fun findTagStart(pos: Int, content: CharSequence): Int {
        for (i in pos downTo 0) {
            if (content[i] == '>') return -1
            if (content[i] == '<') return i
        }
        return -1
    }
}
