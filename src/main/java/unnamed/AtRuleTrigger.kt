/*
 * Offers the CSS at-rule completions when an '@' follows the trigger position.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

internal object AtRuleTrigger : TriggerCompletionEngine.Trigger() {
  
  override fun getCompletions(
    triggerPos: Int,
    content: Editable
  ): List<Completion> {
    return CssCompletions.atRules
  }
  
  override fun matches(triggerPos: Int, content: Editable): Boolean {
    // At the start index, the '@' must instead be the document's first character.
    return if (triggerPos == EditorConstants.startIndex()) {
      content[0] == '@'
    } else {
      content[triggerPos + 1] == '@'
    }
  }
}
