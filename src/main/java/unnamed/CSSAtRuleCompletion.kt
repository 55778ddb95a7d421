/*
 * A completion item for a CSS at-rule that pairs a name with a description, which serves as its
 * info, and is drawn as a list row with the at-rule icon. Equality and hashing use the name and
 * the info together, so two items with the same text count as duplicates.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import com.evretor.lang.Completion
import com.evretor.lang.css.CSSCompletionView

class CSSAtRuleCompletion(
  override val name: String,
  
  private val description: CharSequence
  
) : Completion {
  
  override val info: CharSequence get() = description
  
  override fun asItemView(appContext: AppContext, convertView: View?): View {
    val ctx = appContext.context
    val completionName = SpannableStringBuilder(name)
    
    // Reuses the recycled row when it is a CSSCompletionView; otherwise it builds a new row with
    // the same icon and label.
    if (convertView is CSSCompletionView) {
      convertView.setIcon(ToastUtils.getDrawableById(ctx, R.drawable.ic_at_rule_48dp))
      convertView.setLabel(completionName)
      return convertView
    } else {
      val view = CSSCompletionView(ctx)
      view.setIcon(ToastUtils.getDrawableById(ctx, R.drawable.ic_at_rule_48dp))
      view.setLabel(completionName)
      return view
    }
  }
  
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CSSAtRuleCompletion) return false
    return name == other.name && info == other.info
  }
  
  override fun hashCode(): Int {
    return 31 * name.hashCode() + info.hashCode()
  }
  
  override fun toString(): String {
    return "CSSAtRule(name=${name}, description=${info})"
  }
}
