/*
 * Window is a serializable screen unit whose views are built lazily. init(AppContext) inflates a
 * layout holding a content frame and a window bar, fills an ActionBar from ActionFactory, attaches
 * a Tab, runs the subclass hook init(), then applies annotated settings. View fields and the
 * context are @Transient, so after deserialization restore() runs init again before the
 * WindowManager takes the window back. The window bar shows either a row of actions for an action
 * path or a given view, and falls back to a default when collapsed. Bundle state survives as
 * marshalled parcel bytes tagged with the API level.
 */
package com.evretor.app.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.evretor.app.core.AppContext
import com.evretor.editor.java.R

import unnamed.ActionFactory
import unnamed.SettingBinder
import unnamed.children

open class Window : java.io.Serializable {

    @Transient
    lateinit var actionBar: ActionBar

    @Transient
    @get:JvmName("appContext_") @set:JvmName("appContext_")
    lateinit var appContext: AppContext

    @Transient
    @get:JvmName("tab_") @set:JvmName("tab_")
    var tab: Tab? = null

    @Transient
    private lateinit var layout: LinearLayout

    @Transient
    private lateinit var contentFrame: FrameLayout

    @Transient
    protected lateinit var windowBar: FrameLayout

    /**
     * Marshalled Bundle bytes; not transient, so they survive Java serialization, and
     * restoreBundle reads them back only on the same API level.
     */
    private var bundleData: ByteArray? = null

    @Transient
    private var initialized = false

    /**
     * Holds either a String action path or a View; unexpandWindowBar falls back to it, and its
     * runtime type decides which expandWindowBar overload runs.
     */
    private var defaultWindowBar: Any? = null

    @Transient
    private var expandedAction: String? = null

    @Transient
    private var restored = false

    /**
     * Not transient, unlike initialized: after deserialization initialized is false again while
     * this stays true, which lets restore() tell a previously built window from a fresh one.
     */
    private var everInitialized = false

    protected val TAG = javaClass.simpleName ?: "object"

    private var bundleApiLevel = -1

    @Transient
    open var icon: Int = 0
        set(value) {
            field = value
            // Mirrored to the tab so its label stays in step; before a tab exists only the field
            // changes.
            tab?.icon = value
        }

    open var title: String = ""
        set(value) {
            field = value
            tab?.title = value
        }

    @get:JvmName("isMainWindow_") @set:JvmName("setMainWindow_")
    var isMainWindow: Boolean = false
        set(value) {
            field = value
            // actionBar is lateinit and only exists after init, which repeats this hide itself, so
            // setting the flag earlier still takes effect.
            if (!this::actionBar.isInitialized) return
            if (value) {
                actionBar.hideActionByLabel("Close")
            } else {
                actionBar.showActionByLabel("Close")
            }
        }

    open var isRestorable: Boolean = true
    @get:JvmName("preferredSlot_") @set:JvmName("preferredSlot_")
    var preferredSlot: String = "com.evretor.app.slot.main"
    /**
     * Copies preferredSlot's initial value at construction; later changes to preferredSlot do not
     * carry over.
     */
    @get:JvmName("originalSlot_") @set:JvmName("originalSlot_")
    var originalSlot: String = preferredSlot

    @get:JvmName("showTabs_") @set:JvmName("showTabs_")
    var showTabs: Boolean = false

    // Function forms of the properties above
    fun getAppContext(): AppContext = appContext

    fun getTab(): Tab? = tab

    fun setMainWindow(mainWindow: Boolean) {
        isMainWindow = mainWindow
    }

    fun setPreferredSlot(preferredSlot: String) {
        this.preferredSlot = preferredSlot
    }

    fun setOriginalSlot(originalSlot: String) {
        this.originalSlot = originalSlot
    }

    fun setShowTabs(showTabs: Boolean) {
        this.showTabs = showTabs
    }

    fun isInitialized(): Boolean = initialized

    // Property forms of the getters here; their accessors take other JVM names
    @get:JvmName("isInitialized_")
    val isInitialized: Boolean
        get() = isInitialized()

    @get:JvmName("context_")
    val context: Context
        get() = getContext()

    @get:JvmName("windowManager_")
    val windowManager: WindowManager
        get() = getWindowManager()

    @get:JvmName("slot_")
    val slot: WindowSlot?
        get() = getSlot()

    private fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
        // everInitialized is sticky: clearing initialized never resets it.
        if (initialized) everInitialized = true
    }

    fun isRestored(): Boolean = restored

    fun setRestored(restored: Boolean) {
        this.restored = restored
    }

    fun getContext(): Context = appContext.getContext()

    fun getWindowManager(): WindowManager = appContext.getWindowManager()

    /**
     * Walks up the parent chain of the tab's view to the nearest WindowSlot; null when there is no
     * tab, no tab view, or the view is not inside a slot.
     */
    fun getSlot(): WindowSlot? {
        val view = tab?.getTabView() ?: return null
        var parent = view.parent
        while (parent != null) {
            if (parent is WindowSlot) return parent
            parent = parent.parent
        }
        return null
    }

    /**
     * Runs once per instance: a second call returns early. appContext must be assigned first
     * because getContext reads it. The subclass init() runs after the action bar and tab exist but
     * before settings are applied and before the window counts as initialized.
     */
    fun init(appContext: AppContext) {
        if (initialized) return

        this.appContext = appContext

        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.window, null) as LinearLayout

        // The !! makes inflation fail fast if the layout lacks either id.
        contentFrame = layout.findViewById<FrameLayout>(R.id.window_content)!!
        windowBar = layout.findViewById<FrameLayout>(R.id.window_bar)!!

        actionBar = ActionBar(getContext())
        actionBar.addActions(ActionFactory.getActions(getContext(), this))

        if (isMainWindow) {
            actionBar.hideActionByLabel("Close")
        }

        if (tab == null) {
            // An existing tab, such as one kept from earlier, is reused rather than replaced.
            tab = Tab(getContext()).also { it.window = this }
        }

        init()

        SettingBinder.applyAnnotatedSettings(getContext(), this)

        setInitialized(true)
    }

    open fun onDestroy() {}

    open fun onPause() {}

    open fun onResume() {}

    internal open fun onVisible() {}

    internal open fun onHide() {}

    internal open fun onClose() {}

    internal open fun onSerialize() {}

    internal open fun onDeserialize() {}

    /**
     * appContext must already be set, through restore(AppContext) or an earlier init. restored
     * becomes true only for windows that had been initialized before; if the instance is still
     * initialized, init returns early and only the manager and hook run.
     */
    internal fun restore() {
        if (everInitialized) restored = true
        init(appContext)
        getWindowManager().restoreWindow(this)
        onRestore()
    }

    fun restore(appContext: AppContext) {
        this.appContext = appContext
        restore()
    }

    internal open fun onRestore() {}

    /**
     * A window not yet in any slot must have been initialized before it is added; an open one is
     * just brought forward.
     */
    open fun open() {
        if (!isOpen()) {
            if (!initialized) throw IllegalStateException("init(AppContext) not called")
            appContext.getWindowManager().addWindow(this)
        } else {
            appContext.getWindowManager().showWindow(this)
        }
    }

    fun open(restorable: Boolean) {
        open()
        // Applied after open() returns, so it overrides whatever the window had when added.
        isRestorable = restorable
    }

    fun openAt(index: Int) {
        // Unlike open(), this does no initialized check.
        appContext.getWindowManager().addWindow(this, index)
    }

    fun show() {
        // Throws if the window is not inside a slot.
        getSlot()!!.currentWindow = this
    }

    open fun close() {
        getWindowManager().removeWindow(this)
        onClose()
    }

    @UIAction(
        icon = R.drawable.ic_close,
        // Shown in every action bar mode
        style = -1,
        priority = 10
    )
    fun `Close`(): Boolean {
        close()
        return true
    }

    /**
     * A window counts as open when any slot of the manager contains it.
     */
    open fun isOpen(): Boolean {
        return appContext.getWindowManager().getSlots().any { it.containsWindow(this) }
    }

    open fun setContent(content: View) {
        this.contentFrame.removeAllViews()
        this.contentFrame.addView(content)
    }

    open fun setContent(id: Int) {
        // The preferred slot only supplies layout parameters for inflation; the view is not
        // attached to it, and the !! throws if the slot is missing.
        setContent(id, appContext.getWindowManager().getSlot(preferredSlot, true)!!)
    }

    fun setContent(id: Int, root: ViewGroup) {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(id, root, false)
        setContent(contentView)
    }

    /**
     * Returns the whole window layout, while asView returns only the content frame.
     */
    fun getContent(): View? = layout

    // The window's whole layout (content frame and window bar), as the slot and dialogs show it;
    // setting it sets the content frame's view
    @get:JvmName("content_") @set:JvmName("content_")
    var content: View
        get() = getContent()!!
        set(content) = setContent(content)

    fun getDefaultWindowBar(): Any? = defaultWindowBar

    fun setDefaultWindowBar(view: View) {
        defaultWindowBar = view
        expandWindowBar(view)
    }

    fun setDefaultWindowBar(action: String) {
        defaultWindowBar = action
        expandWindowBar(action)
    }

    fun toggleWindowBar(view: View) {
        // Toggles by identity: collapses only if this exact view is the bar's single child,
        // otherwise shows it.
        if (windowBar.childCount == 1 && windowBar.getChildAt(0) === view) {
            unexpandWindowBar()
        } else {
            expandWindowBar(view)
        }
    }

    /**
     * Returns true when the path is now shown and false when it was collapsed.
     */
    fun toggleWindowBar(action: String): Boolean {
        if (expandedAction != null && expandedAction == action) {
            unexpandWindowBar()
            return false
        }
        expandWindowBar(action)
        return true
    }

    fun expandWindowBar(action: String) {
        windowBar.removeAllViews()

        // Builds the view tree that getWindowBarAction and unexpandWindowBar expect: bar, then
        // HorizontalScrollView, then a LinearLayout of action views, right-aligned and vertically
        // centred.
        val items = ActionFactory.getActionsForPath(getContext(), action, this)

        val scrollView = HorizontalScrollView(getContext()).apply { isFillViewport = true }
        windowBar.addView(scrollView)

        val list = LinearLayout(getContext()).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
        scrollView.addView(list)

        items.forEach { item ->
            list.addView(item.getView())
        }

        // Recording the path lets toggleWindowBar and unexpandWindowBar recognise what is shown.
        expandedAction = action
    }

    fun expandWindowBar(view: View) {
        windowBar.removeAllViews()
        windowBar.addView(view)
        view.requestFocus()
        // A null expandedAction marks the bar as holding a custom view rather than an action row.
        expandedAction = null
    }

    fun unexpandWindowBar() {
        if (windowBar.childCount == 0) {
            return
        }
        // Clear the expanded action row
        val previousView = windowBar.getChildAt(0)

        val previousText = expandedAction

        // For an action row, the inner row is emptied first so the action views lose this parent.
        if (expandedAction != null) {
            val scrollView = previousView as HorizontalScrollView
            val layout = scrollView.getChildAt(0) as LinearLayout
            layout.removeAllViews()
        }

        windowBar.removeAllViews()
        expandedAction = null

        // Show default action or input
        val defaultView = defaultWindowBar
        // The default is not re-shown when it is what was just collapsed: with default "edit"
        // shown and collapsed, the bar stays empty instead of reopening "edit".
        if (defaultView == null || defaultView === previousView || defaultView == previousText) {
            return
        }
        when (defaultView) {
            is String -> {
                expandWindowBar(defaultView)
            }
            else -> {
                expandWindowBar(defaultView as View)
            }
        }
    }

    /**
     * Relies on the structure built by expandWindowBar and on each action view carrying its Action
     * as tag; returns null when a custom view or nothing is shown.
     */
    fun getWindowBarAction(label: String): Action? {
        val scrollView = windowBar.children.firstOrNull() as? HorizontalScrollView ?: return null
        val linearLayout = scrollView.children.firstOrNull() as? LinearLayout ?: return null
        val actionView = linearLayout.children.find { view ->
            (view.tag as? Action)?.label == label
        }
        return actionView?.tag as? Action
    }

    /**
     * Searches only the content frame, not the window bar; the !! throws when no view has the id.
     */
    fun <T : View> findViewById(id: Int): T = contentFrame.findViewById<T>(id)!!

    fun asView(): View? = contentFrame

    fun enableProgressBar(enable: Boolean) {
        actionBar.setProgressVisible(enable)
    }

    // Bundle methods

    protected fun saveBundle(bundle: Bundle) {
        val parcel = android.os.Parcel.obtain()
        bundle.writeToParcel(parcel, 0)
        bundleData = parcel.marshall()
        // The current API level is stored with the bytes so restoreBundle can reject data from
        // another level.
        bundleApiLevel = AppContext.apiLevel
        parcel.recycle()
    }

    protected fun restoreBundle(): Bundle? {
        val data = bundleData ?: return null
        if (bundleApiLevel != AppContext.apiLevel) {
            return null
        }
        val parcel = android.os.Parcel.obtain()
        parcel.unmarshall(data, 0, data.size)
        parcel.setDataPosition(0)
        // The window's class loader lets the bundle rebuild parcelable classes of the app.
        val result = parcel.readBundle(javaClass.classLoader)
        parcel.recycle()
        // An empty bundle is reported as null, the same as no saved data.
        return if (result != null && !result.isEmpty) result else null
    }

    // Subclasses should override this method
    protected open fun init() {}

    companion object {
        const val serialVersionUID: Long = 0L
    }
}

// Kept for callers that import it; the member property above is found first
var Window.content: View
    get() = getContent()!!
    set(content) = setContent(content)

// The action path (String) or View the window bar shows by default
var Window.defaultWindowBar: Any?
    get() = getDefaultWindowBar()
    set(defaultWindowBar) {
        // Anything that is not a View is cast to String, so null or any other type throws.
        if (defaultWindowBar is View) setDefaultWindowBar(defaultWindowBar) else setDefaultWindowBar(defaultWindowBar as String)
    }

// Function forms of Window's open properties (members can't take these JVM names)
fun Window.getTitle(): String = title

fun Window.setTitle(title: String) {
    this.title = title
}

fun Window.setIcon(icon: Int) {
    this.icon = icon
}

fun Window.setRestorable(restorable: Boolean) {
    isRestorable = restorable
}
