/*
 * A completion trigger. It matches at EditorConstants.MAX_INDEX, or at a whitespace character when
 * the index returned by findWhitespace is -1 or holds ',' or '}'. When it matches, it offers the
 * default CSS completions.
 */
package unnamed

import android.text.Editable

import com.evretor.lang.Completion

object CssTerminatorMatcher : TriggerCompletionEngine.Trigger() {

    override fun matches(pos: Int, text: Editable): Boolean {
        if(pos == EditorConstants.MAX_INDEX) {
            return true
        }
        // Any character that is not whitespace rejects the match at once. The regex is rebuilt on
        // every call.
        if(!text[pos].matchesRegex("\\s".toRegex())) {
            return false
        }

        val i = findWhitespace(pos, text)

        // -1 skips the check, so the match succeeds.
        if(i != -1) {
            text[i].apply {
                if(this != ',' && this != '}') {
                    return false
                }
            }
        }

        return true
    }

    override fun getCompletions(pos: Int, text: Editable): List<Completion> = defaultCssCompletions()
}
