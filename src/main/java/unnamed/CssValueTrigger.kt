/*
 * Values of the property before ':' (and the spaces after it) in a block, with the named colours
 * for colour properties.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

object CssValueTrigger : TriggerCompletionEngine.Trigger() {

    override fun matches(triggerPos: Int, content: Editable): Boolean {
        val colon = findColon(triggerPos, content)
        return colon != -1 && isInCssBlock(colon, content)
    }

    override fun getCompletions(triggerPos: Int, content: Editable): List<Completion> {
        val colon = findColon(triggerPos, content)
        // The property name may be followed by spaces before the colon, so end is one past what
        // findWhitespace returns when it starts just before the colon; when that gives -1, the
        // text up to the colon is used.
        val end = findWhitespace(colon - 1, content).let { if (it == -1) colon else it + 1 }
        // The property is the last run of word characters and hyphens before end, e.g.
        // "background-color"; with no such run, nothing is offered.
        val property = Regex("[\\w-]+$").find(content.subSequence(0, end))?.value ?: return emptyList()
        val values: List<Completion> = getValues().filter { it.property.name == property }
        // Any name containing "color", such as "border-color", also gets the named colours.
        return if (property.contains("color")) values + getColors() else values
    }

    private fun findColon(pos: Int, content: CharSequence): Int {
        if (pos < 0) return -1
        // A trigger on whitespace looks back past the spaces, so both "color:" and "color:  "
        // reach the colon.
        val i = if (content[pos].isWhitespace()) findWhitespace(pos, content) else pos
        return if (i != -1 && content[i] == ':') i else -1
    }
}
