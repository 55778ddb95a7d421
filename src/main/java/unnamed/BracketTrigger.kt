/*
 * Offers the bracket completions when the character exactly at the trigger position is '['.
 */
package unnamed

import android.text.Editable
import com.evretor.lang.Completion

internal object BracketTrigger : TriggerCompletionEngine.Trigger() {
  
  override fun getCompletions(
    triggerPos: Int,
    content: Editable
  ): List<Completion> {
    return BracketCompletions.brackets()
  }
  
  override fun matches(triggerPos: Int, content: Editable): Boolean {
    // Reads the trigger position itself, not the character after it.
    return content[triggerPos] == '['
  }
}
