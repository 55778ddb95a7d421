/*
 * Describes one completion entry that draws itself as an icon plus its name, struck through when
 * deprecated, and that counts as equal to any other entry with the same name. That name-based
 * equality also decides which scopes from BracketCompletions end up in attributes.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import com.evretor.lang.Completion

class CompletionItem(
    override val name: String,
    private val detail: CharSequence?,
    private val deprecated: Boolean = false
) :
    Completion {

    override val info: CharSequence? get() = detail

    /**
     * Only name is compared, so entries that differ in detail or deprecation are equal and
     * collapse into one inside sets and contains checks.
     */
    override fun equals(other: Any?): Boolean {
        return name == (other as? CompletionItem)?.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun asView(appContext: AppContext, convertView: View?): View {
        val context = appContext.context
        val s = SpannableStringBuilder(name)
        if (deprecated) s.setSpan(
            StrikethroughSpan(),
            0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // A recycled view is reused only if it is a CompletionItemView; a null or different view
        // is replaced by a new one with the same icon and label.
        if (convertView is CompletionItemView) {
            convertView.setIcon(ToastUtils.getDrawableById(context, R.drawable.ic_element_48dp))
            convertView.setLabel(s)
            return convertView
        } else {
            val view = CompletionItemView(context)
            view.setIcon(ToastUtils.getDrawableById(context, R.drawable.ic_element_48dp))
            view.setLabel(s)
            return view
        }
    }

    // Base scopes plus every scope that contains this item
    val attributes by lazy {
        val result = mutableListOf<CompletionScope>()
        result.addAll(BracketCompletions.baseScopes)
        // Filled once, on first access, so scopes that change afterwards are not reflected.
        result.addAll(BracketCompletions.allScopes.filter { it.items.contains(this) })
        return@lazy result
    }

}
