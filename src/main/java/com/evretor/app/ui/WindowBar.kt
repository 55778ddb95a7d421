/*
 * WindowBar is a vertical LinearLayout that lays its Actions out in horizontal rows that wrap by
 * width. setMode and size changes both call refresh, which batches requests into one posted
 * rebuild. rebuild sorts the actions, keeps those that match the mode and are not excluded,
 * measures each view and starts a new row whenever the next view would overflow the bar's width.
 */
package com.evretor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.evretor.app.core.AppContext

import unnamed.CollectionUtils

class WindowBar : LinearLayout {
    private val actions = ArrayList<Action>()
    private val excludedActions = HashSet<Action>()
    /**
     * Compared bitwise with an action's style and by equality with its index.
     */
    private var mode = 1

    private var refreshPending = false

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = VERTICAL
    }

    fun setMode(mode: Int) {
        this.mode = mode
        refresh()
    }

    fun getMode(): Int {
        return this.mode
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refresh()
    }

    fun refresh() {
        // Repeated calls before the posted task runs cause one rebuild; the flag clears before
        // rebuild, so size changes it triggers can schedule another.
        if (refreshPending) {
            return
        }
        refreshPending = true
        AppContext.post { refreshPending = false; rebuild() }
    }

    private fun rebuild() {
        removeAllViews()

        CollectionUtils.sort(actions)

        val items = ArrayList<Action>()
        actions.forEach { item ->
            if (excludedActions.contains(item)) {
                return@forEach
            }

            // Match by style or by index
            val matches = ((item.style and mode) != 0 ||
                    (item.index != 0 && item.index == mode))
            if (matches) {
                items.add(item)
            }
        }

        val twoColumn = CollectionUtils.toList(items)

        // Measured against the bar's current size, which is 0 before the first layout.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
        var currentRow = LinearLayout(context)
        val maxRowWidth = width
        var cumulativeWidth = 0
        for (action in twoColumn) {
            val actionView = action.getView()
            actionView.measure(widthSpec, heightSpec)
            val newWidth = cumulativeWidth + actionView.measuredWidth
            // Worked case with width 300 and views of 120, 120 and 100: the first two share a row
            // at 240, the third would reach 340, so it opens a row at 100.
            if (newWidth <= maxRowWidth) {
                // Fits in current row
                currentRow.addView(actionView)
                cumulativeWidth = newWidth
            } else if (currentRow.childCount == 0) {
                // View is larger than available width, add anyway
                currentRow.addView(actionView)
                cumulativeWidth = newWidth
            } else {
                // Start a new row
                addView(currentRow)
                currentRow = LinearLayout(context)
                currentRow.addView(actionView)
                cumulativeWidth = actionView.measuredWidth
            }
        }
        // The last row is added here since the loop only adds rows when it starts a new one.
        if (currentRow.childCount > 0) {
            addView(currentRow)
        }
    }
}
