/*
 * Models one toolbar command: a label, an optional icon, ordering keys (priority and weight), an
 * optional click listener and sub-actions. Its View is built by createView on the first getView
 * call unless setView supplied one, and either way it is wired so that clicks reach performClick
 * and long presses show a toast. performClick moves to the main thread through AppContext.post,
 * runs the listener, and flips the selection of a toggleable action when the listener returns
 * true. Equality and hashing use only the label, which is also the key mergeFrom uses to combine
 * two actions.
 */
package com.evretor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import java.util.Locale
import unnamed.DimensionUtils
import unnamed.RepeatClickDetector
import unnamed.ToastUtils

// The getter and setter functions below stay; the properties' own accessors get other JVM names
open class Action(@get:JvmName("context_")
val context: Context) : View.OnClickListener, View.OnLongClickListener, Comparable<Action> {
    @get:JvmName("label_") @set:JvmName("label_")
    var label: String = ""
    @get:JvmName("iconResId_") @set:JvmName("iconResId_")
    var iconResId: Int = 0
    /**
     * While true, a long press shows no toast; only setPressing changes it.
     */
    private var pressing: Boolean = false
    private var toggleable: Boolean = false
    private var selected: Boolean = false
    @get:JvmName("clickListener_") @set:JvmName("clickListener_")
    var clickListener: OnActionClickListener? = null
    @get:JvmName("subActions_")
    val subActions: ArrayList<Action> = ArrayList<Action>()
    @get:JvmName("style_") @set:JvmName("style_")
    var style: Int = 1
    @get:JvmName("index_") @set:JvmName("index_")
    var index: Int = 0
    @get:JvmName("priority_") @set:JvmName("priority_")
    var priority: Int = 0

    @get:JvmName("tooltip_") @set:JvmName("tooltip_")
    var tooltip: String = ""

    @get:JvmName("weight_") @set:JvmName("weight_")
    var weight: Int = 5

    @get:JvmName("isToggleable_") @set:JvmName("setToggleable_")
    var isToggleable: Boolean
        get() = toggleable
        set(toggleable) {
            this.toggleable = toggleable
        }

    @get:JvmName("isSelected_") @set:JvmName("setSelected_")
    var isSelected: Boolean
        get() = selected
        set(selected) {
            this.selected = selected
            // Repaints a view that exists already; a new view takes the flag when created
            if (view != null || lazyView.isInitialized()) getView().setSelected(selected)
        }

    /**
     * A view given through setView takes precedence over lazyView in getView, even if lazyView was
     * already created.
     */
    private var view: View? = null
    /**
     * Tags the view with this Action, so code holding only the View can get back to its action.
     */
    private val lazyView: Lazy<View> = lazy {
        val view: View = createView()
        view.setTag(this@Action)
        view.setSelected(this.isSelected())
        view.setOnClickListener(this@Action)
        view.setOnLongClickListener(this@Action)
        view
    }

    /**
     * The callback calls getView when it fires, so it clicks whichever view is current at that
     * moment.
     */
    private val pressDetector: RepeatClickDetector = RepeatClickDetector { this.performClick(this.getView()) }

    fun interface OnActionClickListener {
        fun onActionClick(action: Action, view: View): Boolean
    }

    constructor(
        context: Context,
        iconResId: Int = 0,
        label: String = "",
        clickListener: OnActionClickListener? = null
    ) : this(context) {
        this.iconResId = iconResId
        this.label = label
        this.clickListener = clickListener
    }

    /**
     * The lambda receives only the view; the Action argument of onActionClick is dropped.
     */
    constructor(context: Context, iconResId: Int = 0, label: String, clickListener: (View) -> Boolean) : this(
        context,
        iconResId,
        label
    ) {
        this.clickListener = object : OnActionClickListener {
            override fun onActionClick(action: Action, view: View): Boolean {
                return clickListener(view)
            }
        }
    }

    fun getContext(): Context {
        return context
    }

    fun setIconResId(iconResId: Int) {
        this.iconResId = iconResId
    }

    fun getLabel(): String {
        return label
    }

    fun setLabel(label: String) {
        this.label = label
    }

    /**
     * Turning pressing on calls getView, so it creates the view if none exists yet.
     */
    fun setPressing(pressing: Boolean) {
        this.pressing = pressing
        if (pressing) {
            this.pressDetector.attach(this.getView())
        } else {
            this.pressDetector.detach()
        }
    }

    fun setToggleable(toggleable: Boolean) {
        this.toggleable = toggleable
    }

    fun isToggleable(): Boolean {
        return toggleable
    }

    fun isSelected(): Boolean {
        return selected
    }

    /**
     * Unlike the property setter, this always calls getView, so selecting an action before it has
     * a view forces createView to run.
     */
    fun setSelected(selected: Boolean) {
        this.selected = selected
        getView().setSelected(selected)
    }

    fun getSubActions(): ArrayList<Action> {
        return subActions
    }

    fun setStyle(style: Int) {
        this.style = style
    }

    fun getStyle(): Int {
        return style
    }

    fun setIndex(index: Int) {
        this.index = index
    }

    fun getIndex(): Int {
        return index
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setTooltip(tooltip: String) {
        this.tooltip = tooltip
    }

    fun setWeight(value: Int) {
        weight = value
    }

    fun getWeight(): Int {
        return weight
    }

    fun setClickListener(clickListener: OnActionClickListener?) {
        this.clickListener = clickListener
    }

    fun getClickListener(): OnActionClickListener? {
        return clickListener
    }

    fun getView(): View {
        return view ?: this.resolveView()
    }

    /**
     * Applies the same tag, selection and listener wiring as lazyView, so an external view behaves
     * like a created one.
     */
    fun setView(value: View) {
        this.view = value
        view!!.setTag(this)
        view!!.setSelected(this.isSelected())
        view!!.setOnClickListener(this)
        view!!.setOnLongClickListener(this)
    }

    fun hasClickListener(): Boolean {
        return clickListener != null
    }

    fun clearSelection() {
        setSelected(false)
    }

    /**
     * Merges only when the labels are equal. Values in the argument that still hold their defaults
     * (icon 0, priority 0, weight 5, null listener) count as unset and are not copied. Sub-actions
     * are appended without checking for duplicates, so merging the same action twice lists them
     * twice. Label, tooltip, style and toggleable are not copied.
     */
    open fun mergeFrom(action: Action) {
        if (!this.equals(action)) {
            return
        }

        if (action.iconResId != 0) {
            this.iconResId = action.iconResId
        }

        if (action.priority != 0) {
            this.priority = action.priority
        }

        if (action.weight != 5) {
            this.weight = action.weight
        }

        if (action.clickListener != null) {
            this.clickListener = action.clickListener
        }

        this.subActions.addAll(action.subActions)
    }

    /**
     * The comparison is case-sensitive, while compareTo lowercases labels before comparing them.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj is Action) {
            return this.label == obj.label
        }
        return false
    }

    override fun hashCode(): Int {
        return label.hashCode()
    }

    // Positive priorities first, then zero, then negative ones; each group ascending,
    // equal priorities ordered by label.
    override fun compareTo(other: Action): Int {
        if (this.priority == other.priority) {
            return this.label.lowercase(Locale.getDefault())
                .compareTo(other.label.lowercase(Locale.getDefault()))
        }

        // Example: priorities 2 and 5 give -1, so 2 comes first; priorities -5 and -2 give -1, so
        // -5 comes first.
        if (this.priority > 0 && other.priority > 0) {
            return if (this.priority < other.priority) -1 else 1
        } else if (this.priority < 0 && other.priority < 0) {
            return if (this.priority <= other.priority) -1 else 1
        }

        // Zero sorts after any positive priority and before any negative one; for example, 0
        // against 3 gives 1.
        if (this.priority == 0) {
            return if (other.priority > 0) 1 else -1
        } else if (other.priority == 0) {
            return if (this.priority > 0) -1 else 1
        }

        // Reached only when one priority is positive and the other negative; for example, 3
        // against -1 gives -1, so the positive one comes first.
        return if (this.priority > other.priority)
            -1
        else if (this.priority == other.priority)
            0
        else
            1
    }

    /**
     * An icon takes precedence over the label: an icon action becomes a square ImageButton
     * buttonSize dp wide (48dp unless changed), and the label then appears only in the long-press
     * toast. Without an icon, the label is shown as bold 30dip text with no padding.
     */
    open fun createView(): View {
        val view: View = if (iconResId != 0) {
            val button = ImageButton(this.context)
            val sizePx: Int = DimensionUtils.dpToPx(this.context, buttonSize).toInt()
            button.setLayoutParams(LinearLayout.LayoutParams(sizePx, sizePx))
            button.setColorFilter(this.context.getResources().getColor(R.color.actionBarAccent))
            button.setImageResource(this.iconResId)
            button.setBackgroundResource(R.drawable.state_selector)
            button
        } else {
            val button = Button(this.context)
            button.setText(label)
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            button.setTypeface(null, Typeface.BOLD)
            button.setTextColor(this.context.getResources().getColor(R.color.actionBarAccent))
            button.setBackgroundResource(R.drawable.state_selector)
            button.setGravity(Gravity.CENTER)

            button.setPadding(0, 0, 0, 0)
            button
        }

        return view
    }

    fun performClick(view: View) {
        // When called off the main thread, the whole call is re-posted and this one returns at
        // once, so the listener runs later on the main thread.
        if (!DimensionUtils.isOnMainThread()) {
            AppContext.post {
                this.performClick(view)
            }
            return
        }
        // With no listener, isClicked stays false, so a toggleable action never changes its
        // selection.
        var isClicked = false
        if (this.clickListener != null) {
            isClicked = this.clickListener!!.onActionClick(this, view)
        }
        if (this.toggleable && isClicked) {
            this.setSelected(!this.isSelected())
        }
    }

    override fun onClick(view: View) {
        performClick(view)
    }

    /**
     * The tooltip is shown if set, otherwise the label. Returning true consumes the long press, so
     * Android does not also deliver a click after it.
     */
    override fun onLongClick(view: View): Boolean {
        if (!this.pressing) {
            var s: String
            if (tooltip.isEmpty()) {
                s = label
            } else {
                s = tooltip
            }
            ToastUtils.showToast(this.context, s)
        }
        return true
    }

    override fun toString(): String {
        return label
    }

    private fun resolveView(): View {
        return lazyView.value
    }

    /**
     * Orders by ascending weight and ignores labels; for example, weight 3 comes before 5, and two
     * actions of weight 5 compare as 0.
     */
    class ActionComparator : Comparator<Action> {
        override fun compare(lhs: Action, rhs: Action): Int {
            if (lhs.getWeight() == rhs.getWeight()) {
                return 0
            }
            return if (lhs.getWeight() > rhs.getWeight()) 1 else -1
        }
    }

    companion object {
        /**
         * A size in dp, converted to pixels for each context by DimensionUtils.dpToPx in
         * createView.
         */
        private var buttonSize: Float = 48f

        fun getButtonSize(): Float {
            return buttonSize
        }

        // The name ActionBar uses for the 4-argument constructor
        fun create(context: Context, iconResId: Int, label: String, clickListener: (View) -> Boolean): Action = Action(context, iconResId, label, clickListener)

        /**
         * Puts a space before every uppercase letter except the first, then capitalizes the
         * result: "saveAllFiles" becomes "Save All Files", and "openURL" becomes "Open U R L". An
         * empty string returns empty.
         */
        fun formatLabel(text: String): String {
            val sb = StringBuilder()
            for (i in 0..<text.length) {
                if (i > 0 && Character.isUpperCase(text.get(i))) {
                    sb.append(" " + text.get(i))
                } else {
                    sb.append(text.get(i))
                }
            }
            return sb.toString().capitalize()
        }
    }
}

// The view of the action, created on first use
val Action.view: View
    get() = getView()
