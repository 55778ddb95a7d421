/*
 * Hosts a tab strip whose tabs each carry one window, plus an action-bar holder and a content area
 * that show the current tab's window. TabView reports selection changes through onTabChanged,
 * which swaps in that window's bar and content and hands the slot-wide actions to the bar; with no
 * tab selected, the default bar returns. appContext must be set through setAppContext before
 * slotId, addWindowAt, hideIfRedundant or any other member that reaches the window manager. A map
 * shared by every slot records what each replacement window stands in for.
 */
package com.evretor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import unnamed.SlotActions

class WindowSlot(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), TabView.OnTabChangedListener, TabView.OnTabDroppedListener {
	@get:JvmName("appContext_") @set:JvmName("appContext_")
	lateinit var appContext: AppContext
	/**
	 * Slot-wide actions, kept free of duplicates by addAction; each window bar that onTabChanged
	 * puts on screen receives them.
	 */
	private val actions = ArrayList<Action>()
	var actionBarHolder: FrameLayout
	private val tabView: TabView
	private val windowContent: FrameLayout
	@get:JvmName("defaultActionBar_")
	val defaultActionBar: ActionBar

	init {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		inflater.inflate(R.layout.window_slot, this)
		actionBarHolder = findViewById<View>(R.id.actionbar_holder) as FrameLayout
		tabView = findViewById<View>(R.id.tabview) as TabView
		tabView.setOnTabChangedListener(this)
		tabView.setOnTabDroppedListener(this)
		windowContent = findViewById<View>(R.id.window_content) as FrameLayout
		defaultActionBar = ActionBar(context)
		defaultActionBar.addActions(SlotActions.createDefaultActions(context, this))
		actionBarHolder.addView(defaultActionBar)
		// A click on empty slot area passes focus to the window content.
		setOnClickListener { windowContent.requestFocus() }
	}
	
	private val windowManager: WindowManager
		get() = appContext.windowManager

	val slotId: String
		get() = appContext.windowManager.getSlotId(this)

	val currentWindowPos: Int
		get() = tabView.currentTabPos

	@get:JvmName("currentWindow_") @set:JvmName("currentWindow_")
	var currentWindow: Window?
		get() {
			val tab = tabView.currentTab
			return tab?.window
		}
		set(current) = setCurrentWindow(current)

	val windows: List<Window>
		get() = tabView.windows

	val originalWindows: List<Window>
		get() {
			// Works on a copy, so the tab view is untouched. After replaceWindow(A, A2, true) on
			// tabs [A2, B], the map holds A2 to A and the result is [A, B]; keys not among the
			// tabs are skipped.
			val windows = ArrayList(tabView.windows)
			for (window in replacedWindows.keys) {
				val index = windows.indexOf(window)
				if (index == -1) {
					continue
				}
				val replacement = replacedWindows[window]
				windows.removeAt(index)
				windows.add(index, replacement!!)
			}
			return windows
		}

	val actionBar: ActionBar?
		get() = if (actionBarHolder.childCount != 0) {
			// onTabChanged leaves a single bar in the holder, so child 0 is the one on screen.
			actionBarHolder.getChildAt(0) as ActionBar
		} else null

	val isVisible: Boolean
		get() = visibility == View.VISIBLE

	fun isHidden(): Boolean {
		return !isVisible
	}

	fun getDefaultActionBar(): ActionBar = defaultActionBar

	fun setAppContext(appContext: AppContext) {
		this.appContext = appContext
	}

	fun addAction(action: Action) {
		if (actions.contains(action)) {
			return
		}
		actions.add(action)
		actionBar?.addAction(action)
		defaultActionBar.addAction(action)
	}

	fun removeAction(action: Action) {
		actions.remove(action)
		actionBar?.removeAction(action)
		defaultActionBar.removeAction(action)
	}

	fun addWindow(window: Window) {
		addWindowAt(-1, window)
	}

	/**
	 * Indices past the tab count go to the end. A negative index re-enters with the position after
	 * the current tab, so the outer call then finds the window present and only makes it current.
	 * New tabs become current and record this slot as the window's original slot.
	 */
	fun addWindowAt(index: Int, window: Window) {
		var index = index
		if (index > tabView.tabCount) {
			index = tabView.tabCount
		}
		if (index < 0) {
			index = currentWindowPos + 1
			addWindowAt(index, window)
		}
		if (tabView.containsWindow(window)) {
			tabView.setCurrentWindow(window)
			return
		}
		val tab = window.tab!!
		tabView.addTab(index, tab)
		tabView.setCurrentTab(tab)
		window.setOriginalSlot(slotId)
	}

	fun addWindows(windows: List<Window>) {
		for (window in windows) {
			addWindow(window)
		}
	}

	fun indexOfWindow(window: Window?): Int {
		return if (window == null) -1 else tabView.indexOfTab(window.tab)
	}

	/**
	 * Unlike addWindowAt, builds a fresh tab for the window, appends it, and neither calls
	 * setCurrentTab nor records an original slot.
	 */
	fun attachWindow(window: Window) {
		if (tabView.containsWindow(window)) {
			return
		}
		val tab = Tab(context)
		tab.setWindow(window)
		window.tab=(tab)
		tabView.addTab(tab)
	}

	fun removeWindow(window: Window) {
		val tab = window.tab!!
		tabView.removeTab(tab)
		// Dropping the entry stops originalWindows from mapping this window back.
		replacedWindows.remove(window)
	}

	fun replaceWindow(window: Window, newWindow: Window, shouldReplace: Boolean) {
		val index = indexOfWindow(window)
		if (index == -1) {
			throw IllegalArgumentException("The window that is being replaced does not exist")
		}
		tabView.removeTab(window.tab!!)
		addWindowAt(index, newWindow)
		// Replacing A2 back by the A it stood in for deletes the A2 entry instead of recording A
		// as a replacement for A2; other pairs are recorded only when shouldReplace is true.
		if (replacedWindows[window] === newWindow) {
			replacedWindows.remove(window)
		} else if (shouldReplace) {
			replacedWindows[newWindow] = window
		}
	}

	fun containsWindow(window: Window): Boolean {
		return tabView.containsWindow(window)
	}

	fun clearWindows() {
		tabView.removeAllTabs()
	}

	fun setWindows(windows: List<Window>) {
		clearWindows()
		addWindows(windows)
	}

	fun setCurrentWindow(index: Int) {
		tabView.setCurrentTab(index)
	}

	fun setCurrentWindow(current: Window?) {
		if (isHidden()) {
			show()
		}
		tabView.setCurrentTab(current?.tab)
	}

	fun show() {
		visibility = VISIBLE
	}

	fun hideIfRedundant() {
		if (!isVisible) {
			return
		}
		var visibleSlots = 0
		for (slot in appContext.windowManager.slots) {
			if (slot.isVisible) {
				visibleSlots++
			}
		}
		// Counts this slot too, so the last visible slot is never hidden.
		if (visibleSlots > 1) {
			visibility = GONE
		}
	}

	// A double click on the bar, a tab or the tab strip toggles full screen
	fun onTabBarDoubleClick(): Boolean = appContext.windowManager.toggleSlot(this)

	override fun onTabChanged(previous: Tab?, current: Tab?) {
		if (actionBarHolder.childCount > 0) {
			val lastActionBar = actionBarHolder.getChildAt(0) as ActionBar
			if (lastActionBar !== defaultActionBar) {
				// The default bar keeps the slot-wide actions for good; only window bars lose them
				// when swapped out.
				lastActionBar.removeActions(actions)
			}
			actionBarHolder.removeAllViews()
		}
		windowContent.removeAllViews()
		if (current != null) {
			val window = current.window
			val actionBar = window.actionBar
			actionBar.addActions(actions)
			val content = window.content
			actionBarHolder.addView(actionBar)
			windowContent.addView(content)
			content!!.requestFocus()
			windowManager.notifyWindowVisible(window, this)
		} else {
			actionBarHolder.addView(defaultActionBar)
		}
		// A tab change in a hidden slot asks the manager to reset slot visibility.
		if (isHidden()) {
			windowManager.resetSlotVisibility()
		}
	}

	override fun onTabDropped(tab: Tab) {
		tab.window.setOriginalSlot(slotId)
	}

	companion object {
		/**
		 * Keyed by replacement window, valued by the window it replaced.
		 */
		private val replacedWindows = HashMap<Window?, Window?>()
	}
}
