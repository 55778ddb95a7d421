package unnamed

import android.view.View
import com.evretor.app.ui.Action

// An action with exactly one sub-action is treated as a chain ending in that sub-action
internal fun buildLabel(action: Action): String {
    var label = action.label
    if (action.subActions.size == 1) {
        label += " " + buildLabel(action.subActions[0])
    }
    return label
}

internal fun isEnabledRecursive(action: Action): Boolean {
    return if (action.subActions.size == 1) {
        isEnabledRecursive(action.subActions[0])
    } else action.hasClickListener()
}

internal fun performRecursive(action: Action, view: View) {
    if (action.subActions.size == 1) {
        performRecursive(action.subActions[0], view)
    } else {
        action.performClick(view)
    }
}
