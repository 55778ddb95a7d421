/*
 * A clickable tab view that shows a window's icon and title, plus an indicator that marks it as
 * selected. setWindow copies the icon and title from the window into the tab's subviews. The tab
 * finds its TabView and WindowSlot by walking up its parents. A click on a tab that is not current
 * makes it current, and a second click on the current tab within 500 ms toggles full screen on the
 * enclosing slot.
 */
package com.evretor.app.ui

import android.content.Context
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evretor.editor.java.R
import unnamed.nowMillis

class Tab(context: Context) :
    FrameLayout(context),
    View.OnClickListener {

    private var window: Window? = null

    /* MULTI CLICK */
    private var lastClickTime: Long = 0

    /* SUBVIEWS */
    private val iconView: ImageView
    private val titleView: TextView
    private val selectionIndicator: View

    var icon: Int = 0
        set(iconRes) {
            // Zero means no icon and hides the icon view.
            field = iconRes
            if (iconRes != 0) {
                iconView.setImageResource(field)
                iconView.visibility = VISIBLE
            } else iconView.visibility = GONE
        }
        get() = field

    var title: String
        get() = titleView.text.toString()
        set(title) {
            // The EDITABLE buffer type lets editableTitle return the text view's Editable rather
            // than null.
            titleView.setText(title, TextView.BufferType.EDITABLE)
        }

    init {
        setOnClickListener(this)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1
        )

        // INFLATE LAYOUT
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated into this view before the subviews are looked up.
        layoutInflater.inflate(R.layout.tab, this)

        // FIND VIEWS
        iconView = findViewById<ImageView>(R.id.tab_icon)!!
        titleView = findViewById<TextView>(R.id.tab_title)!!
        selectionIndicator = findViewById<View>(R.id.tab_selection_indicator)!!
    }

    fun setWindow(window: Window) {
        this.window = window
        icon = window.icon
        title = window.title
    }

    val editableTitle: Editable
        get() = titleView.editableText

    // Not getWindow(): View has a hidden getWindow() of its own
    fun getTabWindow(): Window {
        // Throws if setWindow has not been called.
        return window!!
    }

    fun getTabView(): TabView? = tabView

    internal val tabView: TabView?
        get() {
            var viewGroup: ViewParent? = getParent()
            while (viewGroup != null) {
                if (viewGroup is TabView) {
                    return viewGroup
                }
                viewGroup = viewGroup.getParent()
            }
            return null
        }

    private val slot: WindowSlot?
        get() {
            var viewGroup: ViewParent? = getParent()
            while (viewGroup != null) {
                if (viewGroup is WindowSlot) {
                    return viewGroup
                }
                viewGroup = viewGroup.getParent()
            }
            return null
        }

    override fun setSelected(selected: Boolean) {
        if (selected) {
            selectionIndicator.visibility = VISIBLE
        } else {
            // INVISIBLE keeps the indicator's space, so the tab's size does not change when it is
            // selected.
            selectionIndicator.visibility = INVISIBLE
        }
    }

    override fun onClick(view: View) {
        view as Tab
        val tabView = tabView
        // The !! throws if the tab is not inside a TabView.
        if (tabView!!.currentTab != this) {
            tabView.setCurrentTab(view)
        } else {
            // DETECT DOUBLE TAP
            if (nowMillis() - lastClickTime <= 500) {
                // For example, a click on the current tab at 1000 ms stores that time, and a click
                // at 1400 ms (400 ms later) reaches this branch; lastClickTime is left at 1000
                // here.
                val slot = slot
                slot?.onTabBarDoubleClick()
            } else {
                lastClickTime = nowMillis()
            }
        }
    }
}

// The tab's window; setting it copies the window's icon and title into the tab
var Tab.window: Window
    get() = getTabWindow()
    set(window) = setWindow(window)
