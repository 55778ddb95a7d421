/*
 * Turns the public methods of a target object, found by reflection, into Action objects according
 * to their @UIAction, @Spinner or @CustomAction annotation. getActionsForPath returns a flat,
 * sorted list of the actions whose annotation path equals the given one. getActions instead calls
 * createAction for every method and collects one tree root per annotated method. Both return an
 * empty list when AnnotationUtils.isAvailable rejects the target's class, and both skip methods it
 * rejects.
 */
package unnamed

import android.content.Context
import com.evretor.app.ui.Action
import com.evretor.app.ui.CustomAction
import com.evretor.app.ui.Spinner
import com.evretor.app.ui.UIAction
import java.lang.reflect.Method
import java.util.Stack

// Builds actions from the @UIAction, @Spinner and @CustomAction methods of a target
object ActionFactory {

fun getActionsForPath(context: Context, path: String, target: Any): List<Action> {
    val clazz = target.javaClass
    if (!AnnotationUtils.isAvailable(clazz)) {
        return emptyList()
    }

    val result = ArrayList<Action>()
    val methods = clazz.methods
    for (method in methods) {
        if (!AnnotationUtils.isAvailable(method)) continue
        val action = method.getAnnotation(UIAction::class.java)
        // A method whose @UIAction path differs still falls through to its @Spinner and then its
        // @CustomAction annotation, so any one matching annotation adds it; a missing annotation
        // gives null, which never equals the path.
        if (action?.path == path) result.add(MethodAction(context, method, target)) else {
            val spinner = method.getAnnotation(Spinner::class.java)
            if (spinner?.path == path) result.add(SpinnerAction(context, method, target)) else {
                val customAction = method.getAnnotation(CustomAction::class.java)
                if (customAction?.path == path) {
                    // @CustomAction methods are called with no arguments and must return the
                    // Action itself; any other return value fails the cast with
                    // ClassCastException.
                    val instance = method.invoke(target) as Action
                    result.add(instance)
                }
            }
        }
    }
    // The order comes from Action's own natural ordering.
    result.sort()
    return result
}

fun getActions(context: Context, target: Any): List<Action> {
    val clazz = target.javaClass
    if (!AnnotationUtils.isAvailable(clazz)) {
        return emptyList()
    }

    val methods = clazz.methods
    val tree = ArrayList<Action>()
    for (method in methods) {
        createAction(context, method, target)?.also { tree.add(it) }
    }
    return tree.toList()
}

fun createAction(context: Context, method: Method, target: Any): Action? {
    if (!AnnotationUtils.isAvailable(method)) {
        return null
    }

    var action = method.getAnnotation(UIAction::class.java)
    if (action != null) {
        val stack = Stack<Action>()
        // Each "::"-separated path segment becomes a parent action nested in the previous one
        if (action.path.isNotEmpty()) {
            // Kotlin's split keeps empty pieces, so a path such as "A::" yields a second parent
            // with an empty label.
            for (item in action.path.split("::")) {
                val subAction = Action(context, label = item)
                stack.lastOrNull()?.subActions?.add(subAction)
                stack.add(subAction)
            }
        }
        val realAction = MethodAction(context, method, target)
        stack.lastOrNull()?.subActions?.add(realAction)
        // For path "File::Export" this returns an action labelled File whose only child, Export,
        // holds the method action; with an empty path the stack stays empty and the method action
        // itself is returned.
        return stack.firstOrNull() ?: realAction
    }

    val spinnerAction = method.getAnnotation(Spinner::class.java)
    if (spinnerAction != null) {
        val stack = Stack<Action>()
        if (spinnerAction.path.isNotEmpty()) {
            for (item in spinnerAction.path.split("::")) {
                val subAction = Action(context, label = item)
                stack.lastOrNull()?.subActions?.add(subAction)
                stack.add(subAction)
            }
        }
        val realAction = SpinnerAction(context, method, target)
        stack.lastOrNull()?.subActions?.add(realAction)
        return stack.firstOrNull() ?: realAction
    }

    val customAction = method.getAnnotation(CustomAction::class.java)
    if (customAction != null) {
        val stack = Stack<Action>()
        if (customAction.path.isNotEmpty()) {
            for (item in customAction.path.split("::")) {
                val subAction = Action(context, label = item)
                stack.lastOrNull()?.subActions?.add(subAction)
                stack.add(subAction)
            }
        }
        // The method is invoked again on every createAction call, so each tree gets the instance
        // returned by that call.
        val realAction = method.invoke(target) as Action
        stack.lastOrNull()?.subActions?.add(realAction)
        return stack.firstOrNull() ?: realAction
    }

    return null
}
}
