/*
 * A completion item for a CSS pseudo-element. It holds a name and a description, returns the
 * description as info, and draws itself as a CSSCompletionView using the ic_element_48dp icon.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.view.View

import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import com.evretor.lang.Completion
import com.evretor.lang.css.CSSCompletionView

class CssPseudoElementCompletion(override val name: String, private val description: CharSequence): Completion {

    override val info: CharSequence get() = description

    override fun asItemView(appContext: AppContext, view: View?): View {
        val context = appContext.context

        val label = SpannableStringBuilder(name)

        // A recycled CSSCompletionView is relabelled in place. Any other view, or null, leads to a
        // new view.
        return if(view is CSSCompletionView) {
            view.setIcon(getDrawable(context, R.drawable.ic_element_48dp))
            view.setLabel(label)
            view
        } else {
            CSSCompletionView(context).also {
                it.setIcon(getDrawable(context, R.drawable.ic_element_48dp))
                it.setLabel(label)
            }
        }
    }

    /**
     * Equality depends on name and description only. An instance of another completion class is
     * never equal, even if its text matches.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is CssPseudoElementCompletion) return false
        return name == other.name
                && info == other.info
    }

    /**
     * The hash is built from name and info, the same fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + info.hashCode()
        return result
    }

    override fun toString(): String = "CSSPseudoElement(name=$name, description=$info)"
}
