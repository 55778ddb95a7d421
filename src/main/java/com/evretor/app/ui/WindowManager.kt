/*
 * Tracks the activity's window slots by string id and routes windows into them. The slots are a
 * required main slot and optional bottom and left slots. When a window's slot id is unknown, it
 * falls back to bottom, then left, then main. `initSlots` must run once the activity's views
 * exist, because it fills `slotsById`, which every lookup, save and restore reads. Adding,
 * restoring, removing and replacing a window keep intent registration and the added/removed
 * listeners in step. On first run, pause and destroy, restorable windows are serialized into
 * numbered files and each slot's current position goes to preferences; `restoreWindows` reads both
 * back in the same order.
 */
package com.evretor.app.ui

import android.view.View
import android.view.ViewGroup
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentReceiver
import com.evretor.app.util.Savable
import com.evretor.editor.java.R
import com.evretor.filemanager.FileManager
import unnamed.ActionFactory
import unnamed.ActionPopupMenu
import unnamed.PreferenceStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.NotSerializableException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.CopyOnWriteArrayList

class WindowManager(private val appContext: AppContext) :
        AppActivity.OnDestroyListener,
        AppActivity.OnFirstRunListener,
        AppActivity.OnPauseListener,
        AppActivity.OnResumeListener {

    companion object {
        private val className = WindowManager::class.java.simpleName
    }

    // Inside this app context's qamarHome
    private val wmDir = File(AppContext.qamarHome, "var/wm").apply {mkdirs()}


    /**
     * Holds the main window's class name and one position per slot, under keys prefixed with
     * com.evretor.app.key.slot_pos: plus the slot id.
     */
    private val preferences = PreferenceStore(context, "WindowManager")
    /**
     * Filled only by `initSlots` and emptied in `rebuildSlots`. A slot that is not in this map is
     * skipped by `getSlot`, `windows`, the save and restore code, and the visibility helpers.
     */
    private val slotsById = HashMap<String, WindowSlot>()
    private val addListeners = ArrayList<OnWindowAddedListener>()
    private val removeListeners = ArrayList<OnWindowRemovedListener>()
    private val visibleListeners = ArrayList<OnWindowVisibleListener>()

    /**
     * Read from `appContext` on each access rather than captured once.
     */
    private val context get() = appContext.context

    /**
     * An action that shows the menu
     */
    private val menuAction: Action

    /**
     * An action to hide the slot
     */
    private val hideAction: Action

    /**
     * Actions that are displayed in the menu.
     */
    val actions = CopyOnWriteArrayList<Action>()

    /**
     * A list of labels to hide when displaying the menu
     */
    private val hiddenLabels = ArrayList<String>()

    /**
     * True only after `initSlots` has found the main slot. The lifecycle saves are guarded on it
     * because `saveWindows` dereferences `mainSlot` with !!.
     */
    val hasMainSlot get() = mainSlot != null

    fun hasMainSlot(): Boolean = hasMainSlot
    private var mainSlot: WindowSlot? = null
    private var bottomSlot: WindowSlot? = null
    private var leftSlot: WindowSlot? = null

    /**
     * Rebuilt on each read by concatenating every slot's windows in `HashMap` iteration order.
     * Which window `findWindow` returns first therefore depends on that order.
     */
    @get:JvmName("windows_")
    val windows: List<Window>
        get() {
            val allWindows = ArrayList<Window>()
            slotsById.values.forEach {
                allWindows.addAll(it.windows)
            }

            return allWindows
        }

    fun getWindows(): List<Window> = windows

    /**
     * True only when exactly one registered slot is visible.
     */
    fun hasSingleOpenSlot() = slotsById.values.filter { it.isVisible }.size == 1

    fun getSingleOpenSlot(): WindowSlot? {
        if (!hasSingleOpenSlot()) return null
        return slotsById.values.firstOrNull { it.isVisible }
    }

    /**
     * `Menu` and `Hide` actions are resolved here by method name through `createAction`. The
     * popup's actions from `ActionFactory` are added later, as a start action.
     */
    init {
        appContext.setWindowManager(this)
        appContext.addFirstRunListener(this)
        appContext.addResumeListener(this)
        appContext.addPauseListener(this)
        appContext.addDestroyListener(this)

        val createActions = {
            actions.addAll(ActionFactory.getActions(context, appContext.activity))
        }
        AppContext.addStartAction(createActions)

        menuAction = createAction("Menu")
        hideAction = createAction("Hide")
    }

    /**
     * `main_slot` is required: if it is absent, the cast yields null and the !! throws.
     * `bottom_slot` and `left_slot` are optional and are only registered when found.
     */
    fun initSlots() {
        val activity = appContext.activity

        mainSlot = activity.findViewById(R.id.main_slot) as WindowSlot?
        mainSlot!!.appContext = appContext
        slotsById["com.evretor.app.slot.main"] = mainSlot!!

        bottomSlot = activity.findViewById(R.id.bottom_slot) as WindowSlot?
        if (bottomSlot != null) {
            bottomSlot!!.appContext = appContext
            bottomSlot!!.getDefaultActionBar().addAction(hideAction)
            slotsById["com.evretor.app.slot.bottom"] = bottomSlot!!
        }

        leftSlot = activity.findViewById(R.id.left_slot) as WindowSlot?
        if (leftSlot != null) {
            leftSlot!!.appContext = appContext
            leftSlot!!.getDefaultActionBar().addAction(hideAction)
            slotsById["com.evretor.app.slot.left"] = leftSlot!!
        }

        // `Hide` goes on the main bar only when another slot exists. For example, main plus bottom
        // gives size 2, so main gets `Hide`; main alone gives size 1, so it does not.
        if (slotsById.size > 1) {
            mainSlot!!.getDefaultActionBar().addAction(hideAction)
        }

        // The `Menu` action lives on the left slot when there is one, otherwise on the main slot.
        // `resetSlotVisibility` relies on this same choice.
        if (leftSlot != null) {
            leftSlot!!.addAction(menuAction)
        }
        else {
            mainSlot!!.addAction(menuAction)
        }
    }


    /**
     * Collects every slot's windows and stores each slot's current position before emptying it. It
     * then re-reads the slots from the activity and reattaches each window to its `originalSlot`,
     * or to the fallback slot.
     */
    fun rebuildSlots() {
        val windows = ArrayList<Window>()
        windows.addAll(mainSlot!!.windows)
        saveSlotPosition(mainSlot!!)
        mainSlot!!.clearWindows()

        if (leftSlot != null) {
            windows.addAll(leftSlot!!.windows)
            saveSlotPosition(leftSlot!!)
            leftSlot!!.clearWindows()
        }

        if (bottomSlot != null) {
            windows.addAll(bottomSlot!!.windows)
            saveSlotPosition(bottomSlot!!)
            bottomSlot!!.clearWindows()
        }

        slotsById.clear()
        initSlots()

        windows.forEach { getSlot(it.originalSlot, true)!!.attachWindow(it) }
        // Positions are restored after all windows are attached, because the saved index refers to
        // the refilled window list.
        slotsById.values.forEach { restoreSlotPosition(it) }
    }

    /**
     * Example: an unknown id on a layout with bottom and main returns bottom; with only main it
     * returns main. Without fallback an unknown id gives null, and before `initSlots` even the
     * fallback can be null.
     */
    fun getSlot(slotId: String, allowFallback: Boolean): WindowSlot? {
        val slot = slotsById[slotId]
        if (slot != null) return slot

        if (allowFallback) {
            if (bottomSlot != null) return bottomSlot
            if (leftSlot != null) return leftSlot

            return mainSlot
        }

        return null
    }

    fun getSlots() = slotsById.values

    @get:JvmName("slots_")
    val slots: Collection<WindowSlot>
        get() = getSlots()

    /**
     * Linear search comparing each registered slot by equality. It throws when the slot was never
     * registered.
     */
    fun getSlotId(slot: WindowSlot): String {
        slotsById.keys.forEach {
            if (slot == slotsById[it]) return it
        }
        throw IllegalArgumentException("Passed slot is not valid")
    }

    fun hasSlot(slotId: String) = slotsById[slotId] != null

    fun addWindow(window: Window) = addWindow(window, -1)

    /**
     * The one-argument overload passes -1 straight to `WindowSlot.addWindowAt`. The window is
     * registered for intents before it is placed, and listeners fire after placement.
     */
    fun addWindow(window: Window, index: Int) {
        if (window is IntentReceiver) {
            appContext.intentManager.register(window)
        }
        val slot = getSlot(window.preferredSlot, true)!!
        slot.addWindowAt(index, window)

        addListeners.forEach {
            it.onWindowAdded(window)
        }
    }

    /**
     * Notifies listeners that a window was restored
     * @see Window.restore
     */
    fun restoreWindow(window: Window) {
        // Unlike `addWindow`, it attaches nothing to a slot; it only re-registers and notifies.
        // Windows that are not restorable are ignored entirely.
        if (!window.isRestorable) return
        if (window is IntentReceiver) {
            appContext.intentManager.register(window)
        }

        addListeners.forEach {
            it.onWindowAdded(window)
        }
    }

    /**
     * Removes a window from its slot and notifies listeners.
     */
    fun removeWindow(window: Window) {
        // Unregistering and listener notification happen even when no slot holds the window. Only
        // the first slot that contains it is changed.
        if (window is IntentReceiver) {
            appContext.intentManager.unregister(window)
        }

        for (slot in slotsById.values) {
            if (slot.containsWindow(window)) {
                slot.removeWindow(window)
                break
            }
        }

        removeListeners.forEach {
            it.onWindowRemoved(window)
        }
    }

    fun saveWindows() {
        val windows = ArrayList<Window>()
        // Windows are gathered as main, then left, then bottom, so the numbered files on disk
        // follow that order.
        windows.addAll(mainSlot!!.originalWindows)
        if (leftSlot != null) windows.addAll(leftSlot!!.originalWindows)
        if (bottomSlot != null) windows.addAll(bottomSlot!!.originalWindows)

        // The class name lets `restoreWindows` recreate the main window if none marked main is
        // read back.
        val mainWindow = windows.firstOrNull() { it.isMainWindow }
        if (mainWindow != null) {
            preferences.put("com.evretor.app.key.main_window", mainWindow.javaClass.name)
            preferences.commit()
        }

        // The temporary directory is emptied first so that numbered files left from an earlier
        // save cannot mix with this one.
        val tmpDir = File(AppContext.homePath, "wm")
        FileManager.deleteRecursively(tmpDir)
        tmpDir.mkdirs()

        // Save windows to temporary directory so so we don't lose any data
        // if an exception gets thrown
        var exception: NotSerializableException? = null
        // `index` advances only after a file is written. The files are therefore numbered 0, 1, 2
        // and so on without gaps, which matters because `restoreWindows` stops at the first
        // missing number.
        var index = 0
        for (window in windows) {
            try {
                if (!window.isRestorable) continue
                val destination = File(tmpDir, index.toString())
                saveWindow(window, destination)
                index++
            }
            catch (e: NotSerializableException) {
                // Only the last `NotSerializableException` is kept. It is rethrown after the loop,
                // before `wmDir` is touched, so the previous save stays in place. Any other
                // exception is printed and that window is simply left out.
                exception = e
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }

        exception?.let { throw it }

        // The window manager is saved successfully so we can replace the
        // old directory
        FileManager.deleteRecursively(wmDir)
        wmDir.mkdir()
        FileManager.moveContents(tmpDir, wmDir)
        // Converts each slot's current index into an index among the saved windows. Example: for
        // [A, B(not restorable), C, D] with D current, pos 3 minus one skipped gives 2. With B
        // current, pos 1 becomes 0, which points at A.
        slotsById.values.forEach {
            val currentWindow = it.currentWindow

            if (currentWindow != null) {
                val tmpList = it.windows
                var pos = tmpList.indexOf(currentWindow)
                var offset = 0
                for (i in 0 until pos) {
                    if (!tmpList[i].isRestorable) offset++
                }
                pos -= offset

                if (!currentWindow.isRestorable) pos--

                saveSlotPosition(it, pos)
            }
        }
    }

    /**
     * Only initialized windows get `onSerialize`. The whole `Window` object then goes through Java
     * serialization, so any field that isn't `Serializable` raises `NotSerializableException`.
     */
    private fun saveWindow(window: Window, destination: File) {
        if (window.isInitialized) window.onSerialize()

        ObjectOutputStream(FileOutputStream(destination)).use {
            it.writeObject(window)
        }
    }

    fun restoreWindows() {
        // The array is sized by the number of entries in `wmDir`, and reading stops at the first
        // missing number. A file that fails to load leaves a null entry, which is skipped below.
        val windows = arrayOfNulls<Window>(wmDir.list().size)
        var index = 0

        while (File(wmDir, index.toString()).exists()) {
            var window: Window?
            try {
                window = loadWindow(index)
            }
            catch (e: Throwable) {
                e.printStackTrace()
                window = null
            }

            windows[index] = window
            index++
        }

        val windowList = ArrayList<Window>()
        for (window in windows) {
            if (window == null || !window.isRestorable) continue
            windowList.add(window)
        }

        var mainWindow = windowList.firstOrNull() {
            it.isMainWindow
        }

        // When no restored window is marked main, the saved class is built through its no-argument
        // constructor and placed first. It therefore attaches before the others.
        if (mainWindow == null) {
            val clazz = preferences.get<String?>(
                    "com.evretor.app.key.main_window",
                    null
            )

            if (clazz != null) {
               mainWindow = Class.forName(clazz).newInstance() as Window

               mainWindow.appContext = appContext
               mainWindow.isMainWindow = true
               windowList.add(0, mainWindow)
            }
        }

        // Windows are attached to their `originalSlot`, or the fallback, before slot positions are
        // reapplied.
        windowList.forEach {
           getSlot(it.originalSlot, true)!!.attachWindow(it)
        }

        slotsById.values.forEach { restoreSlotPosition(it) }
    }

    /**
     * `appContext` is set before `onDeserialize`, so that callback can already use it.
     */
    private fun loadWindow(index: Int): Window {
        ObjectInputStream(
                FileInputStream(File(wmDir, index.toString()))
        ).use {
            val window = it.readObject() as Window
            window.appContext = appContext
            window.onDeserialize()
            return window
        }
    }

    /**
     * Matches subclasses too and lazily restores the match if it is not initialized yet.
     * `findWindowOfClass` instead requires the exact class.
     */
    fun <T : Window> findWindow(clazz: Class<T>): T? {
        val window = windows.firstOrNull() { clazz.isInstance(it) } ?: return null
        if (!window.isInitialized) window.restore()

        return window as T
    }

    fun <T : Window> findWindowOfClass(clazz: Class<T>): T? {
        val window = windows.firstOrNull() { clazz == it.javaClass } ?: return null
        if (!window.isInitialized) window.restore()

        return window as T
    }

    /**
     * Unlike the single-window lookups, this does not restore uninitialized windows.
     */
    fun <T : Window> findWindows(clazz: Class<T>): Collection<T> {
        return windows.filter { clazz.isInstance(it) }.map { it as T }
    }

    @get:JvmName("currentWindows_")
    val currentWindows: Collection<Window>
        get() = getCurrentWindows()

    fun getCurrentWindows(): Collection<Window> {
        return slotsById.values.mapNotNull { it.currentWindow }
    }

    /**
     * The position defaults to the slot's current index, and preferences are committed on every
     * call.
     */
    private fun saveSlotPosition(slot: WindowSlot, position: Int = slot.currentWindowPos) {
        val key = "com.evretor.app.key.slot_pos:${slot.slotId}"
        preferences.put(key, position)
        preferences.commit()
    }

    /**
     * -1 is passed to `setCurrentWindow` when nothing was stored for this slot.
     */
    private fun restoreSlotPosition(slot: WindowSlot) {
        val key = "com.evretor.app.key.slot_pos:${slot.slotId}"
        slot.setCurrentWindow(preferences.get(key, -1))
    }

    /**
     * The window is restored before its slot is read, and the !! throws if the window is not in
     * any slot.
     */
    fun showWindow(window: Window) {
        if (!window.isInitialized) window.restore()
        val slot = window.slot!!
        slot.currentWindow = window
    }

    /**
     * Throws if `src` has no slot. The `keep` flag is passed through to the slot unchanged, and
     * removal listeners run before addition listeners.
     */
    fun replaceWindow(src: Window, dst: Window, keep: Boolean = true) {
        val slot = src.slot ?: throw IllegalArgumentException("The window being replaced isn't open")
        slot.replaceWindow(src, dst, keep)

        if (src is IntentReceiver) {
            appContext.intentManager.unregister(src)
        }
        if (dst is IntentReceiver) {
            appContext.intentManager.register(dst)
        }

        removeListeners.forEach {
            it.onWindowRemoved(src)
        }

        addListeners.forEach {
            it.onWindowAdded(dst)
        }
    }

    /**
     * Returns true on the first `Savable` window that reports itself as not saved.
     */
    fun hasUnsavedWindows(): Boolean {
        windows.forEach {
            if (it is Savable && !it.isSaved()) return true
        }

        return false
    }

    /**
     * Anchors the popup at the main slot's action bar menu button, and both !! dereferences must
     * succeed.
     */
    fun showMenuFromActionBar() {
        val button = mainSlot!!.actionBar!!.menuButton
        showMenu(button)
    }

    fun showMenu(anchor: View) {
        val menu = ActionPopupMenu(appContext.context, anchor)
        // Hidden labels are checked each time the menu is shown, so `addHiddenLabel` affects the
        // next showing.
        val actions = this.actions.filter {!hiddenLabels.contains(it.label)}

        menu.addActions(actions)
        menu.show()
    }

    fun addHiddenLabel(label: String) {
       hiddenLabels.add(label)
    }

    /**
     * Duplicates are ignored, so each listener is called once per visible event.
     */
    fun addVisibleListener(listener: OnWindowVisibleListener) {
        if (!visibleListeners.contains(listener)) {
            visibleListeners.add(listener)
        }
    }

    fun notifyWindowVisible(window: Window, slot: WindowSlot) {
        visibleListeners.forEach {
            it.onWindowVisible(window, slot)
        }
    }

    /**
     * Makes the slot and each of its ancestors up to the content view visible, then hides every
     * other view under the content view. `getChildViews` does not descend into a `WindowSlot`, so
     * other slots vanish but their inner views keep their visibility. `Menu` is added so the
     * isolated slot still reaches the menu.
     */
    fun showSlot(slot: WindowSlot) {
        val contentView = appContext.activity.getContentView()
        val views = ArrayList<View>()

        var child: View = slot
        while (child != contentView) {
            child.visibility = View.VISIBLE
            views.add(child)

            child = child.parent as View
        }

        getChildViews(contentView).forEach {
            if (!views.contains(it)) it.visibility = View.GONE
        }

        slot.addAction(menuAction)
    }

    /**
     * Acts only when a single slot is isolated. `Menu` is removed from that slot unless it is the
     * slot that carries `Menu` permanently, which is left if present, otherwise main. All views
     * are then made visible again.
     */
    fun resetSlotVisibility() {
        if (!hasSingleOpenSlot()) return
        val slot = getSingleOpenSlot()

        if (slot != (if (leftSlot != null) leftSlot else mainSlot)) {
            slot!!.removeAction(menuAction)
        }

        getChildViews(appContext.activity.getContentView()).forEach {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Recursively collects the views under `parent`, returning an empty set when `parent` is
     * itself a `WindowSlot`. `parent` must not be null.
     */
    private fun getChildViews(parent: ViewGroup?): Set<View> {
        val views = HashSet<View>()
        if (parent is WindowSlot) return views

        for (i in 0 until parent!!.childCount) {
            val view = parent.getChildAt(i)
            views.add(view)

            if (view is ViewGroup) {
                views.addAll(getChildViews(view))
            }
        }

        return views
    }

    /**
     * Returns true when the slot is now isolated, and false when the layout was reset.
     */
    fun toggleSlot(slot: WindowSlot): Boolean {
        if (getSingleOpenSlot() == slot) {
            resetSlotVisibility()
            return false
        }
        else {
            showSlot(slot)
            return true
        }
    }

    @UIAction(icon = R.drawable.menu_icon)
    fun Menu(view: View): Boolean {
        showMenu(view)
        return true
    }

    /**
     * Climbs the view's parents to the enclosing `WindowSlot` and toggles it. The view must sit
     * inside a slot for the loop to end.
     */
    @UIAction(icon = R.drawable.fullscreen_icon, weight = 10, style = -3)
    fun FullScreen(view: View): Boolean {
        var parent = view.parent
        while (parent !is WindowSlot) {
            parent = parent.parent
        }

        val slot = parent as WindowSlot
        toggleSlot(slot)

        return true
    }

    @UIAction(icon = R.drawable.close_icon, label = "Hide", style = -1)
    fun Hide(view: View): Boolean {
        var parent = view.parent
        while (parent !is WindowSlot) {
            parent = parent.parent
        }

        val slot = parent as WindowSlot
        slot.hideIfRedundant()

        return true
    }

    override fun onFirstRun() {
        // Saves right away so that `wmDir` and the main window preference exist from the start.
        saveWindows()
    }

    override fun onResumed() {
        windows.filter { it.isInitialized }
        .forEach {
            it.onResume()
        }
    }

    /**
     * Initialized windows are paused before their state is serialized. The save is skipped when
     * `initSlots` never found a main slot.
     */
    override fun onPaused() {
        windows.filter { it.isInitialized }
        .forEach {
            it.onPause()
        }

        if (hasMainSlot) saveWindows()
    }

    override fun onDestroy() {
        windows.filter { it.isInitialized }
        .forEach {
            it.onDestroy()
        }

        if (hasMainSlot) saveWindows()
    }

    /**
     * Takes the first declared method with that exact name, so the `Menu` and `Hide` functions
     * above must keep their names. It throws when no method matches.
     */
    private fun createAction(methodName: String): Action {
        val method = WindowManager::class.java.declaredMethods.firstOrNull() {
            it.name == methodName
        } ?: throw IllegalArgumentException("No action with name $methodName found")

        return ActionFactory.createAction(context, method, this)!!
    }


    interface OnWindowAddedListener {
        fun onWindowAdded(window: Window)
    }

    interface OnWindowRemovedListener {
        fun onWindowRemoved(window: Window)
    }

    interface OnWindowVisibleListener {
        fun onWindowVisible(window: Window, slot: WindowSlot)
    }
}
