/*
 * Shows a set of Actions as a PopupMenu on an anchor view, where picking an item either runs its
 * action or opens a nested ActionPopupMenu of its sub-actions on the same anchor. Actions are
 * collected with addAction or addActions first; show then sorts them and builds the menu items.
 */
package unnamed

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import com.evretor.app.ui.Action

class ActionPopupMenu(private val context: Context, private val anchor: View) : MenuItem.OnMenuItemClickListener {

    private val actions = ArrayList<Action>()
    private val menu: PopupMenu = PopupMenu(context, anchor)

    fun addAction(action: Action) {
        // Matching uses Action.equals: the same instance is ignored, while an equal but distinct
        // action is merged into the one already stored.
        if (actions.contains(action)) {
            val actualAction = actions[actions.indexOf(action)]
            if (action === actualAction) {
                return
            }
            actualAction.mergeFrom(action)
            return
        }
        actions.add(action)
    }

    fun addActions(actions: Collection<Action>) {
        for (action in actions) {
            addAction(action)
        }
    }

    fun show() {
        // The first action labelled New gets priority 1 before the sort, so its place follows from
        // Action's ordering.
        val newAction = actions.firstOrNull { "New" == it.label }
        newAction?.priority = 1
        actions.sort()
        val popupMenu = menu.menu
        for (action in actions) {
            // buildLabel joins single-child chains, so an action File whose only child is Export
            // appears as "File Export".
            popupMenu.add(buildLabel(action))
                    .setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener { _ ->
                        // Actions without their own handler open a nested menu of their sub-actions
                        if ((!isEnabledRecursive(action) && action.subActions.isNotEmpty())) {
                            val group = ActionPopupMenu(context, anchor)
                            group.addActions(action.subActions)
                            menu.dismiss()
                            group.show()
                            return@OnMenuItemClickListener true
                        }
                        if (isEnabledRecursive(action)) {
                            performRecursive(action, anchor)
                            return@OnMenuItemClickListener true
                        }
                        // Returns false when the action has neither a handler nor sub-actions.
                        false
                    })
        }
        menu.show()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return true
    }
}
