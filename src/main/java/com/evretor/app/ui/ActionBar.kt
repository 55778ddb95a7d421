/*
 * A toolbar view with three fixed buttons (menu, back, done), a title, a progress bar and a row
 * for all other actions. Callers add, hide and remove actions and change a bit-mask mode. Each
 * change calls scheduleRefresh, which merges any number of calls into one deferred layoutActions
 * pass. That pass picks the visible actions, routes the three special labels to their buttons, and
 * fits the rest into the row's width, putting the leftovers under an overflow action whose popup
 * lists them. Button clicks go to the action with the matching label, and a fast second click on
 * the bar itself goes to the enclosing WindowSlot.
 */
package com.evretor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import java.util.Collections
import unnamed.ActionPopupMenu
import unnamed.CollectionUtils
import unnamed.DimensionUtils

class ActionBar : FrameLayout, View.OnClickListener {
    /**
     * Bit mask of the active modes, checked against each action's mask in layoutActions; it starts
     * at 1, and every assignment, including those from addMode and removeMode, schedules a
     * refresh.
     */
    @get:JvmName("mode_") @set:JvmName("mode_")
    var mode = 1
        set(mode) {
            field = mode
            scheduleRefresh()
        }
    /**
     * True while a layout pass is posted and has not yet run, so further refresh requests add no
     * second pass.
     */
    private var refreshPending = false
    /**
     * Time of the last bar click that was not counted as a double click. It is not reset after a
     * double click, so any click within 500 ms of that stored click counts as one.
     */
    private var lastClickTime: Long = 0
    private val actions = ArrayList<Action>()
    /**
     * Actions kept in the list but skipped by layout until shown again.
     */
    private val hiddenActions = HashSet<Action>()
    val menuButton: ImageButton
    private val backButton: ImageButton
    private val doneButton: ImageButton
    private val progressBar: ProgressBar
    private val titleView: TextView
    private val contentLayout: LinearLayout
    /**
     * Holds the actions that do not fit in the row, or that have weight 1. Its sub-actions are
     * refilled on each layout pass, and clicking it opens a popup of them.
     */
    private val overflowAction: Action

    @get:JvmName("title_") @set:JvmName("title_")
    var title: String
        get() = titleView.text.toString()
        set(title) {
            // Setting a title also makes the title view visible.
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }

    /**
     * Nearest ancestor that is a WindowSlot, found by walking up the parent chain, or null when
     * there is none.
     */
    private val slot: WindowSlot?
        get() {
            var parent = parent
            while (parent != null) {
                if (parent is WindowSlot) {
                    return parent
                }
                parent = parent.getParent()
            }
            return null
        }

    /**
     * Both constructors inflate the same layout into this view and wire the bar and all three
     * buttons to onClick.
     */
    constructor(context: Context) : super(context) {
        val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.actionbar, this)
        menuButton = findViewById<ImageButton>(R.id.menu_button)!!
        backButton = findViewById<ImageButton>(R.id.back_button)!!
        doneButton = findViewById<ImageButton>(R.id.done_button)!!
        this.setOnClickListener(this)
        menuButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        titleView = findViewById<TextView>(R.id.actionbar_title)!!
        contentLayout = findViewById<LinearLayout>(R.id.actionbar_content)!!
        overflowAction = Action.create(getContext(), R.drawable.ic_more_vert_48dp, "Overflow", {
            openOverflowPopup()
            true
        })

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.actionbar, this)
        menuButton = findViewById<ImageButton>(R.id.menu_button)!!
        backButton = findViewById<ImageButton>(R.id.back_button)!!
        doneButton = findViewById<ImageButton>(R.id.done_button)!!
        this.setOnClickListener(this)
        menuButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        titleView = findViewById<TextView>(R.id.actionbar_title)!!
        contentLayout = findViewById<LinearLayout>(R.id.actionbar_content)!!
        overflowAction = Action.create(getContext(), R.drawable.ic_more_vert_48dp, "Overflow", {
           openOverflowPopup()
            true
        })
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    // Label forms of showAction, hideAction and removeAction
    fun showAction(label: String) = showActionByLabel(label)

    fun hideAction(label: String) = hideActionByLabel(label)

    /**
     * Unlike hideAction(label), an unknown label is ignored here rather than throwing.
     */
    fun removeAction(label: String) {
        val action = findAction(label) ?: return
        removeAction(action)
    }

    fun addMode(mode: Int) {
        this.mode = this.mode or mode
        scheduleRefresh()
    }

    /**
     * Clears the given bits; for example, mode 5 (binary 101) with removeMode(4) leaves 1. The
     * extra scheduleRefresh is absorbed by the pending flag that the setter already raised.
     */
    fun removeMode(mode: Int) {
        this.mode = mode.inv() and this.mode
        scheduleRefresh()
    }

    /**
     * True if any of the given bits is set, so hasMode(3) is true when mode is 1.
     */
    fun hasMode(mode: Int): Boolean {
        return this.mode and mode != 0
    }

    /**
     * An action equal to one already present is merged into the stored instance rather than added
     * twice, so the list keeps its first object.
     */
    fun addAction(action: Action?) {
        if (action == null) {
            throw NullPointerException("Passed action is null")
        }
        if (actions.contains(action)) {
            actions[actions.indexOf(action)].mergeFrom(action)
        } else {
            actions.add(action)
        }
        scheduleRefresh()
    }

    fun addActions(actions: Collection<Action>) {
        for (action in actions) {
            if (this.actions.contains(action)) {
                this.actions[this.actions.indexOf(action)].mergeFrom(action)
            } else {
                this.actions.add(action)
            }
        }
        scheduleRefresh()
    }

    fun removeAction(action: Action) {
        actions.remove(action)
        scheduleRefresh()
    }

    fun removeActions(actions: Collection<Action>) {
        this.actions.removeAll(actions)
        scheduleRefresh()
    }

    /**
     * Returns the first action with this label in list order.
     */
    fun findAction(label: String): Action? {
        for (action in actions) {
            if (action.label == label) {
                return action
            }
        }
        return null
    }

    /**
     * A refresh is scheduled only when the hidden set actually changed.
     */
    fun showAction(action: Action) {
        val operationDone = hiddenActions.remove(action)
        if (operationDone) {
            scheduleRefresh()
        }
    }

    fun showActionByLabel(label: String) {
        val action = findAction(label) ?: throw IllegalArgumentException("An action with the label $label does not exist.")
        showAction(action)
    }


    fun hideAction(action: Action) {
        val operationDone = hiddenActions.add(action)
        if (operationDone) {
            scheduleRefresh()
        }
    }

    fun hideActionByLabel(label: String) {
        val action = findAction(label) ?: throw IllegalArgumentException("An action with the label $label does not exist.")
        hideAction(action)
    }

    /**
     * Same as hideActionByLabel, but an unknown label is ignored instead of throwing.
     */
    fun hideActionByLabelIfPresent(label: String) {
        val action = findAction(label)
        if (action != null) {
            hideAction(action)
        }
    }

    /**
     * Only clears each action's selection; no layout pass is scheduled.
     */
    fun updateActions() {
        for (action in actions) {
            action.clearSelection()
        }
    }

    /**
     * INVISIBLE rather than GONE, so the bar keeps the progress bar's space.
     */
    fun setProgressVisible(visible: Boolean) {
        progressBar.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
        scheduleRefresh()
    }

    /**
     * viewForAction throws unless the overflow button is attached, which layoutActions does only
     * when it has overflowed actions.
     */
    private fun openOverflowPopup() {
        val displayer = viewForAction(overflowAction)
        val menu = ActionPopupMenu(context, displayer)
        menu.addActions(overflowAction.subActions)
        menu.show()
    }

    override fun onClick(view: View) {
        if (view === this) {
            // A second click on the bar within 500 ms counts as a double click
            if (DimensionUtils.nowMillis() - lastClickTime <= 500) {
                // The double click is dropped when the bar is not inside a WindowSlot.
                val slot = slot
                if (slot != null) {
                    slot.onTabBarDoubleClick()
                }
            } else {
                lastClickTime = DimensionUtils.nowMillis()
            }
        } else if (view === menuButton) {
            // Each fixed button is visible only when layout found an action with its label, and
            // the lookup throws if that action is gone.
            findAction("Menu")!!.performClick(menuButton)
        } else if (view === backButton) {
            findAction("Back")!!.performClick(backButton)
        } else if (view === doneButton) {
            findAction("Done")!!.performClick(doneButton)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)

        scheduleRefresh()
    }

    /**
     * The posted task clears the flag before laying out, so a refresh requested during that pass
     * posts a new one.
     */
    fun scheduleRefresh() {
        if (!refreshPending) {
            refreshPending = true
            AppContext.post {
                refreshPending = false
                layoutActions()
            }
        }
    }

    /**
     * Rebuilds the row from scratch: every child is removed first, so an early return leaves the
     * row empty.
     */
    private fun layoutActions() {
        contentLayout.removeAllViews()
        CollectionUtils.sort(actions)

        val buttonSize = DimensionUtils.dpToPx(this.context, Action.getButtonSize()).toInt()
        val width = contentLayout.width

        val validActions = ArrayList<Action>()
        // The index, when set, is the mask of modes the action shows in; else its style is
        val actionsShown = actions.filter { action -> !(hiddenActions.contains(action) || action.clickListener == null || (if (action.index != 0) action.index else action.style) and mode == 0 && action.label != "Menu") }

        // An action passed the filter above if it is not hidden, has a click listener, and either
        // shares a bit with mode or is labelled Menu. For example, with mode 1, an action with
        // index 0 and style 2 gives 2 and 1 = 0, so it is dropped.
        var isMenuShown = false
        var isBackShown = false
        var isDoneShown = false

        for (action in actionsShown) {
            if (action.label == "Menu") {
                isMenuShown = true
            } else if (action.label == "Back") {
                isBackShown = true
            } else if (action.label == "Done") {
                isDoneShown = true
            } else {
                validActions.add(action)
            }
        }

        val menuVisibility = menuButton.visibility
        menuButton.visibility = if (isMenuShown) View.VISIBLE else View.GONE

        val backVisibility = backButton.visibility
        backButton.visibility = if (isBackShown) View.VISIBLE else View.GONE

        val doneVisibility = doneButton.visibility
        doneButton.visibility = if (isDoneShown) View.VISIBLE else View.GONE


        // If any fixed button changed visibility, the row's space may change, so layout is redone
        // on a later pass instead of using the width read above.
        if (menuVisibility != menuButton.visibility || backVisibility != backButton.visibility || doneVisibility != doneButton.visibility) {
            scheduleRefresh()
            return
        }

        // Actions with weight 1 always go to the overflow popup, never the row.
        val hardActions = ArrayList<Action>()
        for (action in ArrayList(validActions)) {
            if (action.weight == 1) {
                validActions.remove(action)
                hardActions.add(action)
            }
        }

        // Each row action takes one button width, plus one more for the overflow button when it
        // will be needed.
        var totalSpace = validActions.size * buttonSize
        if (!hardActions.isEmpty()) {
            totalSpace += buttonSize
        }

        if (totalSpace > width) {
            val maxButtons = width / buttonSize

            // The row is narrower than one button, so nothing is shown.
            if (maxButtons == 0) {
                return
            }

            // Collections.sort is stable, so reversing first flips the order of actions the
            // comparator ranks equal. Actions at the front after sorting are moved to overflow
            // first.
            Collections.reverse(validActions)
            Collections.sort(validActions, Action.ActionComparator())

            // Leaves room for the overflow button. For example, width 300 and button size 100 give
            // maxButtons 3, so 5 actions shrink to 2, and 3 move to overflow.
            while (!validActions.isEmpty() && validActions.size + 1 > maxButtons) {
                hardActions.add(validActions.removeAt(0))
            }
            Collections.sort(validActions)
        }

        // The overflow button is added even when everything else fits, as long as some weight-1
        // action exists.
        if (!hardActions.isEmpty()) {
            overflowAction.subActions.clear()
            overflowAction.subActions.addAll(hardActions)
            validActions.add(overflowAction)
        }
        attachViews(validActions)
    }

    private fun attachViews(actions: Collection<Action>) {
        for (action in actions) {
            val v = action.view
            v.tag = action

            // A view that still has a parent cannot be added to another ViewGroup, so it is
            // detached from its old place first.
            val parent = v.parent
            if (parent != null && parent is ViewGroup) {
                parent.removeView(v)
            }
            contentLayout.addView(v)
        }
    }

    /*
    * Just a helper method to find the view representing an action.
    * */
    fun viewForAction(action: Action): View {
        if (action.label == "Menu") {
            return menuButton
        } else if (action.label == "Back") {
            return backButton
        } else if (action.label == "Done") {
            return doneButton
        }

        // Row children are matched by the tag that attachViews set to their action, compared by
        // identity.
        val count = contentLayout.childCount
        for (i in 0..count - 1) {
            val child = contentLayout.getChildAt(i)
            if (child.tag === action) {
                return child
            }
        }
        throw IllegalArgumentException("This actionbar does not contain the passed action")
    }

    companion object
}
