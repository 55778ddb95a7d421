/*
 * An HTML attribute offered for completion: its name, its description as info, and the elements
 * (items) that have it; a global attribute has none and applies to every element.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import com.evretor.lang.Completion

class CompletionScope(
    override val name: String,
    private val detail: CharSequence?,
    val items: List<CompletionItem>,
    private val deprecated: Boolean = false
) : Completion {

    override val info: CharSequence? get() = detail

    fun isEnabled(): Boolean = !deprecated

    override fun asItemView(appContext: AppContext, convertView: View?): View {
        val context = appContext.context
        val s = SpannableStringBuilder(name)
        if (deprecated) s.setSpan(StrikethroughSpan(), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val view = convertView as? CompletionItemView ?: CompletionItemView(context)
        view.setIcon(ToastUtils.getDrawableById(context, R.drawable.ic_property_48dp))
        view.setLabel(s)
        return view
    }
}
