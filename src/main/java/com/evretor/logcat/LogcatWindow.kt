/*
 * A terminal window whose only job is running logcat, filtered by one tag and a minimum priority.
 * Assigning either filter restarts the terminal, and initTerminal then writes a command built from
 * the current values. The Filter action opens a popup of the actions registered under the path
 * "Filter", which are SetTag and SetPriority. The window also removes the terminal actions it does
 * not use.
 */
package com.evretor.logcat

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.setTitle
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.terminal.TerminalWindow
import unnamed.ActionFactory
import unnamed.ActionPopupMenu

class LogcatWindow 

	:	TerminalWindow()

	,	DialogInterface.OnClickListener
	
	{

	companion object {
		private const val serialVersionUID = 0L
		}

	// The order matters. SetPriority and onClick map dialog indexes through values(), and each
	// name's first letter (V, D, I, W, E, F) is the level passed to logcat.
	enum class Priority {
		VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL;
		}

	// The bar is a view, so it is not serialized; SetTag recreates it when needed.
	@Transient
	private var tagBar: EnterTagBar? = null

	// Every assignment restarts logcat, even if the value has not changed.
	var tag: String = ""
		set(tag) {
			field = tag
			restart()
			}

	var priority: Priority = Priority.VERBOSE
		set(priority) {
			field = priority
			restart()
			}

	override fun init() {
		super.init()
		setPreferredSlot("com.evretor.app.slot.bottom")
		setTitle("Logcat")
		setPS1("")
		isKeyboardEnabled = false
		actionBar.removeAction("New Terminal")
		actionBar.removeAction("Restart")
		actionBar.removeAction("Keys")
		}

	override fun initTerminal() {
		super.initTerminal()
		setColorScheme(Color.BLACK, Color.WHITE)
		val tag = this.tag
		// *:S silences all tags, and the second spec lets one back in. For example, an empty tag
		// with WARNING gives "*:S *:W", while tag "App" with DEBUG gives "*:S App:D". The \r
		// submits the line.
		write("qamarlogcat -v TAG color *:S " + (if (tag.isEmpty()) "*" else tag) + ":" + priority.name.get(0) + "\r")
		}

	override fun close() {
		windowManager.removeWindow(this)
		this.onClose()
		}

	@UIAction(icon = 2131165347)
	fun Reset(): Boolean {
		// -c clears the log buffer. Waiting for it before the restart keeps cleared entries from
		// being printed again; an interrupt is ignored and the restart still happens.
		val clear = AppContext.exec("qamarlogcat", "-c")
		try {
			clear.waitFor()
		} catch (ignored: InterruptedException) {
			}
		restart()
		return true
		}

	@UIAction(icon = 2131165298)
	fun Filter(anchor: View): Boolean {
		val filters: ActionPopupMenu = ActionPopupMenu(getAppContext().getContext(), anchor)
		filters.addActions(ActionFactory.getActionsForPath(getContext(), "Filter", this))
		filters.show()
		return true
		}

	@UIAction(path = "Filter")
	fun SetTag(): Boolean {
		// One bar per window is reused, and toggling shows or hides it.
		if (tagBar == null) tagBar = EnterTagBar(getContext(), this);
		val bar: EnterTagBar = tagBar as EnterTagBar
		toggleWindowBar(bar)
		return true
		}

	@UIAction(path = "Filter")
	fun SetPriority(): Boolean {
		val priorities: Array<Priority> = Priority.values()
		val ps: Array<String> = Array(priorities.size) { i -> priorities[i].name }
		// s selects the current priority in the dialog; VERBOSE is index 0.
		var s = 0
		for (i in ps.indices) {
			if (priority == priorities[i]) s = i
			}
		val AB = AlertDialog.Builder(getContext())
		AB.setTitle("Select priority")
		AB.setSingleChoiceItems(ps, s, this)
		val dialog = AB.create()
		dialog.show()
		return true
		}

	override fun onClick(dialog: DialogInterface, which: Int) {
		// which indexes values() in the same order as the labels in ps.
		priority = Priority.values()[which]
		dialog.dismiss()
		}

	@Setting(path = "Logcat", minimum = 13)
	@PossibleValues(intValues = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20])
	override fun setTextSize(sizeDp: Int) {
		// If the terminal view does not exist yet, the size is not applied.
		terminalView?.setTextSize(sizeDp)
		}

	}
