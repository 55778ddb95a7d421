/*
 * Wraps one @UIAction method as an Action whose click calls that method on the target by
 * reflection. The constructor copies the annotation's attributes onto the Action and checks the
 * method's signature. It then installs a click listener and, when clickByDefault is set, calls the
 * method once right away. invokeTarget chooses the arguments from the parameter list and returns
 * the method's Boolean result.
 */
package unnamed

import android.content.Context
import android.view.View
import com.evretor.app.ui.Action
import com.evretor.app.ui.UIAction
import java.lang.reflect.Method

class MethodAction(context: Context, private val method: Method, private val target: Any) : Action(context) {

    init {
        if (!AnnotationUtils.isAvailable(method)) {
            throw IllegalArgumentException("$method not available in this build")
        }
        val annotation = method.getAnnotation(UIAction::class.java) ?: throw IllegalArgumentException("$method not an action")

        iconResId = annotation.icon
        isToggleable = annotation.toggleable
        weight = annotation.weight
        setPressing(annotation.pressing)
        style = annotation.style
        // An empty annotation label falls back to formatLabel applied to the method name.
        label = if (annotation.label.isEmpty()) formatLabel(method.name) else annotation.label
        tooltip = annotation.tooltip
        isSelected = annotation.selected
        priority = annotation.priority
        index = annotation.index

        val params = method.parameterTypes
        val returnType = method.returnType
        // invokeTarget casts every result to Boolean, so a method with any other return type is
        // rejected here.
        if (!ToastUtils.isBooleanClass(returnType)) {
            throw IllegalArgumentException("Actions must return a boolean indicating success : $method")
        }
        if (isToggleable) {
            // A toggleable action must take exactly one primitive boolean, which receives the
            // state it toggles to.
            if (params.size != 1 || params[0] != Boolean::class.javaPrimitiveType) {
                throw IllegalStateException("$method is selectable but doesn't have correct arguments")
            }
        }

        super.clickListener = OnActionClickListener { _, view -> invokeTarget(view) }
        if (annotation.clickByDefault) {
            // The call below passes a null view, so a first parameter of View type could not be
            // supplied.
            if (params.isNotEmpty() && View::class.java.isAssignableFrom(params[0])) {
                throw IllegalArgumentException("$method has clickByDefault enabled but takes a View" + "as an argument")
            }
            // Only a true result marks a toggleable action as selected.
            if (invokeTarget(null)) {
                if (isToggleable) {
                    isSelected = true
                }
            }
        }
    }

    private fun invokeTarget(view: View?): Boolean {
        val types = method.parameterTypes
        val result: Boolean
        when (types.size) {
            0 -> result = method.invoke(target) as Boolean

            1 -> {
                when {
                    types[0] == Action::class.java -> result = method.invoke(target, this) as Boolean
                    types[0] == Boolean::class.javaPrimitiveType -> {
                        if (!isToggleable) {
                            throw IllegalStateException("$method takes a boolean as an arg but is not selectable")
                        }
                        // Passes the opposite of the current selection, for example true while
                        // isSelected is false.
                        result = method.invoke(target, !isSelected) as Boolean
                    }
                    view != null && types[0].isAssignableFrom(view.javaClass) -> {
                        result = method.invoke(target, view) as Boolean
                    }
                    // This branch is reached only when the single parameter is neither Action nor
                    // primitive boolean.
                    view == null -> throw IllegalArgumentException("Passed view is null")
                    else -> throw IllegalArgumentException("$method has unsupported parameters")
                }
            }

            // Two-parameter methods receive this action and the view; the !! throws
            // NullPointerException when no view was passed.
            2 -> result = method.invoke(target, this, view!!) as Boolean
            else -> throw IllegalArgumentException("$method has unsupported parameters")
        }
        return result
    }

    override fun toString(): String {
        return method.toString()
    }
}
