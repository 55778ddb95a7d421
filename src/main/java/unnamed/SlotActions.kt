/*
 * The actions of a slot's default action bar (shown while the slot holds no window): the slot's
 * own @UIAction methods, built by ActionFactory. The window manager adds Menu and Hide to it.
 */
package unnamed

import android.content.Context
import com.evretor.app.ui.Action
import com.evretor.app.ui.WindowSlot

object SlotActions {
    fun createDefaultActions(context: Context, slot: WindowSlot): List<Action> = ActionFactory.getActions(context, slot)
}
