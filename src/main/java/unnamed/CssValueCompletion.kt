/*
 * A completion item for a CSS value that is tied to the property it belongs to. It holds a name
 * and a description, returns the description as info, and draws itself as a CSSCompletionView with
 * the value icon.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.view.View

import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import com.evretor.lang.Completion
import com.evretor.lang.css.CSSCompletionView

class CssValueCompletion(override val name: String, private val description: CharSequence, val property: CssPropertyCompletion) : Completion {

    override val info: CharSequence get() = description

    override fun asItemView(appContext: AppContext, view: View?): View {
        val context = appContext.context

        val label = SpannableStringBuilder(name)

        // A recycled CSSCompletionView is relabelled in place. Any other view, or null, leads to a
        // new view.
        return if(view is CSSCompletionView) {
            view.setIcon(getDrawable(context, R.drawable.ic_value_48dp))
            view.setLabel(label)
            view
        } else {
            CSSCompletionView(context).also {
                it.setIcon(getDrawable(context, R.drawable.ic_value_48dp))
                it.setLabel(label)
            }
        }
    }

    /**
     * The property is part of equality, so the same value name under two different properties
     * gives two distinct items.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is CssValueCompletion) return false
        return name == other.name
                && info == other.info
                && property == other.property
    }

    /**
     * The hash mixes name, info and the property's hash, in the same order that equals checks
     * them.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + info.hashCode()
        result = 31 * result + property.hashCode()
        return result
    }

    override fun toString(): String = "CSSValue(name=$name, description=$info, property=$property)"
}
