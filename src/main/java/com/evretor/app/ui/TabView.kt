/*
 * Keeps a horizontally scrolling row of Tab views inside a LinearLayout wrapped by a
 * HorizontalScrollView, tracks which tab is selected, and lets tabs be reordered or moved between
 * views by drag and drop. Selection goes through setCurrentTab, which hides the old tab's window,
 * restores an uninitialized new window, notifies the OnTabChangedListener and scrolls the new tab
 * into view. A long click records the tab's index in draggedTabPos and starts a drag. onDragEvent
 * then moves the tab as the pointer moves, and puts it back at that index if the drop fails. A
 * Timer task scrolls the strip while the pointer stays near either edge.
 */
package com.evretor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.evretor.editor.java.R
import java.util.Timer
import java.util.TimerTask
import unnamed.DimensionUtils

class TabView : FrameLayout, View.OnLongClickListener {

    private val tabLayout: LinearLayout
    private val tabScrollView: HorizontalScrollView
    private var onTabChangedListener: OnTabChangedListener? = null
    private var onTabDroppedListener: OnTabDroppedListener? = null
    private var selectedTab: Tab? = null
    /**
     * Index the tab had when a drag started from this view; -1 means no local drag is in progress,
     * which is how onDragEvent tells a local drag from a tab arriving from elsewhere.
     */
    var draggedTabPos = -1
    var lastTimeClicked: Long = 0

    //auto scrolling code
    private val timer: Timer
    /**
     * One of scrollRight, scrollLeft or scrollNone; startAutoScroll ignores a request for the
     * direction already set, so repeated location events don't reschedule the timer.
     */
    private var scrollDirection = 0
    private var autoScrollTask: TimerTask? = null
    /**
     * Set on the timer thread while a scroll step is queued on the UI thread, so ticks are skipped
     * until that step has run.
     */
    private var autoScrolling = false
    /**
     * Walks up the parent chain and returns the nearest WindowSlot ancestor, or null when there is
     * none.
     */
    private val slot: WindowSlot?
        get() {
            var p = parent as? ViewParent
            while (p != null) {
                if (p is WindowSlot) return p
                p = p.parent
            }
            return null
        }

    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.tabview, this)
        tabLayout = findViewById<LinearLayout>(R.id.tabs)!!
        tabLayout.setOnClickListener {
            // a second click within 500 ms counts as a double click
            if (DimensionUtils.nowMillis() - lastTimeClicked <= 500) {
                slot?.onTabBarDoubleClick()
            } else {
                // Only a click outside the 500 ms window records a new time, so a third quick
                // click is still measured from the first click.
                lastTimeClicked = DimensionUtils.nowMillis()
            }
        }
        tabScrollView = findViewById<HorizontalScrollView>(R.id.tabscrollview)!!
        draggedTabPos = -1
        timer = Timer()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.tabview, this)
        tabLayout = findViewById<LinearLayout>(R.id.tabs)!!
        tabLayout.setOnClickListener {
            // a second click within 500 ms counts as a double click
            if (DimensionUtils.nowMillis() - lastTimeClicked <= 500) {
                slot?.onTabBarDoubleClick()
            } else {
                lastTimeClicked = DimensionUtils.nowMillis()
            }
        }
        tabScrollView = findViewById<HorizontalScrollView>(R.id.tabscrollview)!!
        draggedTabPos = -1
        timer = Timer()
    }

    fun getCurrentTab(): Tab? = selectedTab

    @get:JvmName("currentTab_")
    val currentTab: Tab?
        get() = getCurrentTab()

    @get:JvmName("currentTabPos_")
    val currentTabPos: Int
        get() = getCurrentTabPos()

    val windows: List<Window>
        get() {
            val list: MutableList<Window> = ArrayList<Window>()
            for (i in 0..<tabCount) {
                list.add(getTab(i).window)
            }
            return list
        }

    val tabs: List<Tab>
        get() {
            val list: MutableList<Tab> = ArrayList<Tab>()
            for (i in 0..<tabLayout.childCount) {
                list.add(tabLayout.getChildAt(i) as Tab)
            }
            return list
        }

    fun getCurrentTabPos(): Int {
        return indexOfTab(selectedTab)
    }

    val tabCount: Int
        get() = tabLayout.childCount


    fun indexOfWindow(w: Window): Int {
        for (i in 0..<tabCount) {
            if (w === getTab(i).window) return i
        }
        return -1
    }

    fun containsWindow(w: Window): Boolean {
        return indexOfWindow(w) != -1
    }

    /**
     * A negative pos appends. The first tab added becomes selected at once; the strip is shown
     * when there is more than one tab or the tab's window sets showTabs, and is otherwise left as
     * it was.
     */
    fun addTab(pos: Int, t: Tab) {
        var pos = pos
        if (pos < 0) pos = tabCount

        t.setOnLongClickListener(this)
        tabLayout.addView(t, pos)
        val tc = tabCount
        if (tc == 1) {
            setCurrentTab(t)
        }
        if (tc > 1 || t.window.showTabs) {
            showTabs()
        }
        tabScrollView.post(Runnable {
            tabScrollView.smoothScrollTo(pos, 0)
        })
    }

    /**
     * Appends without touching the selection, and hides the strip when this is the only tab.
     */
    fun addTab(t: Tab) {
        t.setOnLongClickListener(this)
        tabLayout.addView(t)
        if (tabCount == 1) {
            hideTabs()
        } else {
            showTabs()
        }
    }

    /**
     * The index is read before removal so a removed selected tab hands selection to its left
     * neighbour: removing the selected tab at index 3 selects the tab now at 2, and removing index
     * 0 selects the new index 0.
     */
    fun removeTab(t: Tab) {
        val pos = tabLayout.indexOfChild(t)
        tabLayout.removeView(t)
        if (tabCount < 2) {
            if (tabs.firstOrNull()?.window?.showTabs != true) {
                hideTabs()
            }
        }
        if (t === selectedTab) {
            if (tabCount > 0) {
                setCurrentTab(if (pos > 0) pos - 1 else 0)
            } else {
                setCurrentTab(null)
            }
        }
    }

    /**
     * Always removes index 0, so selection moves to each new first tab until none remain and the
     * listener gets null.
     */
    fun removeAllTabs() {
        while (isNotEmpty()) {
            removeTab(getTab(0))
        }
    }

    fun getTab(position: Int): Tab {
        return tabLayout.getChildAt(position) as Tab
    }

    fun indexOfTab(t: Tab?): Int {
        if (t == null) return -1
        return tabLayout.indexOfChild(t)
    }

    fun isEmpty(): Boolean {
        return tabCount == 0
    }

    fun isNotEmpty(): Boolean {
        return !isEmpty()
    }

    fun hideTabs() {
        tabLayout.setVisibility(GONE)
    }


    fun showTabs() {
        tabLayout.setVisibility(VISIBLE)
    }

    fun containsTab(t: Tab): Boolean {
        return indexOfTab(t) != -1
    }

    fun getOnTabChangedListener(): OnTabChangedListener? = onTabChangedListener

    fun setOnTabChangedListener(onTabChangedListener: OnTabChangedListener?) {
        this.onTabChangedListener = onTabChangedListener
    }

    fun setCurrentWindow(w: Window) {
        setCurrentTab(w.tab)
    }

    /**
     * Throws when no OnTabChangedListener is set, even if t is already selected. The listener runs
     * before selectedTab is updated, so getCurrentTab still returns the old tab during the
     * callback.
     */
    fun setCurrentTab(t: Tab?) {
        if (this.onTabChangedListener == null) {
            throw IllegalStateException("TabView does not work without a OnTabChangedListener")
        }
        if (selectedTab === t) return
        if (selectedTab != null) {
            selectedTab!!.setSelected(false)
            selectedTab!!.window.onHide()
        }
        if (t == null) {
            this.onTabChangedListener!!.onTabChanged(selectedTab, null)
            this.selectedTab = null
            return
        }

        t.setSelected(true)
        val w = t.window
        if (!w.isInitialized) {
            w.restore()
        }
        this.onTabChangedListener!!.onTabChanged(selectedTab, t)
        w.onVisible()
        this.selectedTab = t
        // Posted so the tab has its laid-out x. The tab lands a quarter of the view width from the
        // left edge, e.g. x=800 in a 400 px view scrolls to 700.
        tabScrollView.post(Runnable {
            var left: Float = t.getX()
            val pos = left.toInt()
            val scrollPos = pos - getWidth() / 4
            tabScrollView.smoothScrollTo(scrollPos, 0)
        })
    }

    /**
     * Clamps the index: 10 with 4 tabs selects index 3, and -2 selects index 0. Does nothing when
     * there are no tabs.
     */
    fun setCurrentTab(position: Int) {
        if (this.tabCount == 0) return
        var position = position
        if (position >= tabCount) {
            position = tabCount - 1
        } else if (position < 0) {
            position = 0
        }
        setCurrentTab(getTab(position))
    }

    // Notified whenever the selected tab changes
    interface OnTabChangedListener {
        fun onTabChanged(old: Tab?, selected: Tab?)
    }

    fun getOnTabDroppedListener(): OnTabDroppedListener? = onTabDroppedListener

    fun setOnTabDroppedListener(onTabDroppedListener: OnTabDroppedListener?) {
        this.onTabDroppedListener = onTabDroppedListener
    }

    // Notified when a tab that was not dragged from this view is dropped here
    interface OnTabDroppedListener {
        fun onTabDropped(tab: Tab)
    }

    /**
     * The tab is hidden and deselected at once, but the drag starts 250 ms later, with the tab
     * tinted primaryColor as the shadow source. If startDrag fails, the tab becomes visible again.
     */
    override fun onLongClick(v: View): Boolean {
        val tab = v as Tab
        tab.setVisibility(INVISIBLE)
        tab.setSelected(false)
        draggedTabPos = tabLayout.indexOfChild(tab)
        postDelayed(Runnable {
            tab.setBackgroundColor(context.getResources().getColor(R.color.primaryColor))
            val shadowBuilder = DragShadowBuilder(tab)

            if (!this.startDrag(null, shadowBuilder, tab, 0)) {
                tab.setVisibility(VISIBLE)
            }
        }, 250)
        if (tabCount == 1) {
            hideTabs()
        }
        // The dragged tab is still a child here. A selected tab at index 0 hands selection to
        // index 1, and any other index n hands it to n-1.
        if (tab === selectedTab) {
            setCurrentTab(null)
            if (tabCount > 1) {
                if (draggedTabPos == 0) {
                    setCurrentTab(1)
                } else {
                    setCurrentTab(draggedTabPos - 1)
                }
            } else {
                setCurrentTab(null)
            }
        }
        return true
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        // Drags whose local state is not a Tab are declined.
        if (!(event.localState is Tab)) {
            return false
        }
        val tab: Tab = event.localState as Tab

        val action = event.action
        val touchX = event.x
        val touchY = event.y
        val startX = tabScrollView.scrollX.toFloat()

        when (action) {
            // Within 20 dp of either edge the strip auto-scrolls and the tab stays put. Elsewhere
            // the pointer x plus the scroll offset gives the strip position where the tab is
            // inserted.
            DragEvent.ACTION_DRAG_LOCATION -> {
                val autoScrollArea: Float = DimensionUtils.dpToPx(context, 20f)

                if (touchX > (getWidth() - autoScrollArea)) {
                    startAutoScroll(scrollRight)
                    return false
                }

                if (touchX < autoScrollArea) {
                    startAutoScroll(scrollLeft)
                    return false
                }

                startAutoScroll(scrollNone)

                val x = startX + touchX

                val destTab: Tab? = getTabAtX(x)

                if (destTab == null) {
                    tabLayout.addView(tab)
                    return true
                }

                if (destTab === tab) return true
                var destTabIndex: Int = tabLayout.indexOfChild(destTab)
                // Past the target's midpoint the insert index moves right, e.g. x=140 over a tab
                // spanning 100..160 inserts after it.
                if ((destTab.getX() + (destTab.getWidth() / 2)) < x) destTabIndex++

                if (tabLayout.indexOfChild(tab) == destTabIndex) {
                    return true
                }
                // When the tab already sits left of the target, removing it shifts later indices
                // down by one, so the index is decremented to match.
                if (containsTab(tab)) {
                    if (tabLayout.indexOfChild(tab) < destTabIndex) {
                        destTabIndex--
                    }
                    tabLayout.removeView(tab)
                }

                // A tab from another view is detached from its parent first, because a view can
                // have only one parent.
                val tabOrigin = tab.getParent() as? ViewGroup
                tabOrigin?.removeView(tab)
                tabLayout.addView(tab, destTabIndex)
                // Scrolls so the tab's centre stays under the pointer.
                tabScrollView.post(Runnable {
                    val tabX = tab.getX()
                    tabScrollView.smoothScrollTo(
                        (tabX - touchX + (tab.getWidth() / 2)).toInt(), 0
                    )
                })
                return true
            }

            // A 15 dp minimum height keeps the view a drop target while the strip is hidden. A
            // local drag whose pointer already lies outside the bounds takes the tab out at once.
            DragEvent.ACTION_DRAG_STARTED -> {
                setMinimumHeight(
                    DimensionUtils.dpToPx(
                        context, 15f
                    ).toInt()
                )
                if (draggedTabPos != -1) {
                    // the drag started outside the bounds of this view
                    if (touchY > getHeight() || touchY < 0 || touchX < 0 || touchX > getWidth()) {
                        tabLayout.removeView(tab)
                        if (tabLayout.getChildCount() <= 1) hideTabs()
                    }
                }
                return true
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                showTabs()
                return true
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                // Leaving the view pulls the tab out of this strip; it returns on re-entry or
                // through the restore in ACTION_DRAG_ENDED.
                tabLayout.removeView(tab)
                if (tabCount <= 1) hideTabs()
                startAutoScroll(scrollNone)
                return false
            }

            DragEvent.ACTION_DROP -> {
                tab.setVisibility(VISIBLE)
                tab.setOnLongClickListener(this)
                startAutoScroll(scrollNone)
                if (tabCount == 1) {
                    setCurrentTab(tab)
                }

                val onTabDropped = this.onTabDroppedListener
                // Only tabs dragged in from another view are reported, since a local drag leaves
                // draggedTabPos set.
                if ((draggedTabPos == -1) && onTabDropped != null) {
                    onTabDropped.onTabDropped(tab)
                }

                return true
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                setMinimumHeight(0)
                // Every TabView gets this event. If the drag started here and the drop failed or
                // left the tab without a tabView, the tab gets the theme's
                // selectableItemBackground and is reinserted at its old index through addTab.
                val dragSuccess =
                    event.getResult() && tab.tabView != null
                if ((draggedTabPos != -1) && !dragSuccess) {
                    val outValue = TypedValue()
                    getContext().getTheme().resolveAttribute(
                        android.R.attr.selectableItemBackground,
                        outValue,
                        true
                    )
                    tab.setBackgroundResource(outValue.resourceId)
                    tabLayout.removeView(tab)
                    tab.setVisibility(VISIBLE)
                    addTab(draggedTabPos, tab)
                }
                draggedTabPos = -1
                if (tabLayout.getChildCount() <= 1) hideTabs()
                return false
            }
        }
        return false
    }

    /**
     * Sums widths from the left and returns the first tab whose right edge reaches x, e.g. widths
     * 100,120,80 with x=250 gives the third tab (220<250≤300). Past the end it gives the last tab,
     * and it returns null only with no tabs.
     */
    private fun getTabAtX(x: Float): Tab? {
        var tab: Tab? = null
        val tc = tabCount
        var i = 0
        var xAccumulator = 0
        while (i < tc) {
            tab = getTab(i)
            xAccumulator += tab.getWidth()

            if (xAccumulator >= x) {
                break
            }

            if (i + 1 == tc) {
                break
            }

            i++
        }

        return tab
    }

    /**
     * A new direction cancels and purges the old task. A non-none direction schedules ticks every
     * 50 ms, each posting a 50 dp scroll; scrollNone leaves the new task unscheduled and hides the
     * scroll bar after one second.
     */
    private fun startAutoScroll(direction: Int) {
        if (direction == scrollDirection) return
        scrollDirection = direction

        if (autoScrollTask != null) {
            autoScrollTask!!.cancel()
            timer.purge()
        }

        autoScrollTask = object : TimerTask() {
            override fun run() {
                if (autoScrolling) return

                autoScrolling = true
                tabScrollView.post(Runnable {
                    val i: Int = DimensionUtils.dpToPx(context, 50f).toInt()
                    if (scrollDirection == scrollRight) {
                        tabScrollView.smoothScrollBy(i, 0)
                    } else if (scrollDirection == scrollLeft) {
                        tabScrollView.smoothScrollBy(-i, 0)
                    }
                    autoScrolling = false
                })
            }
        }

        if (scrollDirection != scrollNone) {
            timer.schedule(autoScrollTask, 0, 50)
            setHorizontalScrollBarEnabled(true)
        } else {
            postDelayed(Runnable { setHorizontalScrollBarEnabled(false) }, 1000)
        }
    }

    companion object {
        private const val scrollRight = 1
        private const val scrollLeft = -1
        private const val scrollNone = 0
    }
}
