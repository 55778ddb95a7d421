/*
 * Wraps one completion's row view in a clickable container with an info button, so that the menu
 * can treat every row in the same way. The click listener is kept in a field instead of being
 * registered on the frame, and both container taps and performClick call it with this view as the
 * source.
 */
package com.evretor.lang

import android.annotation.SuppressLint
import android.widget.FrameLayout
import android.widget.ImageButton
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R

@SuppressLint("ViewConstructor")
class AutoCompletionView : FrameLayout {

    private val container: FrameLayout
    private val infoButton: ImageButton

    val menu: AutoCompletionMenu
    val engine: AutoCompletionEngine
        get() = menu.engine

    private val appContext: AppContext
    private var currentCompletion: Completion? = null
    private var clickListener: OnClickListener? = null

    constructor(appContext: AppContext, menu: AutoCompletionMenu) : super(appContext.context) {
        this.appContext = appContext
        this.menu = menu

        FrameLayout.inflate(getContext(), R.layout.autocompletionview, this)
        container = findViewById(R.id.completion_container)
        container.setOnClickListener(OnClickListener {
            clickListener?.onClick(this@AutoCompletionView)
        })
        infoButton = findViewById(R.id.info_button)
        // Shows info for the current completion through the engine, the same path as Ctrl+Q in the
        // menu.
        infoButton.setOnClickListener({ engine.showInfo(getCompletion()) })
    }

    constructor(appContext: AppContext, menu: AutoCompletionMenu, completion: Completion) : this(appContext, menu) {
        setCompletion(completion)
    }

    fun getCompletion(): Completion {
        // Throws if no completion has been set yet, which is the case after the two-argument
        // constructor.
        return currentCompletion!!
    }

    fun setCompletion(value: Completion) {
        this.currentCompletion = value
        val convertView = value.asView(appContext)
        // A non-clickable child does not consume taps, so they reach the container's listener.
        convertView.setClickable(false)

        container.removeAllViews()
        container.addView(convertView)
        // The info button is hidden when the engine reports that this completion has no info to
        // show.
        infoButton.setVisibility(if (engine.canShowInfo(value)) VISIBLE else GONE)
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        this.clickListener = listener
    }

    override fun performClick(): Boolean {
        clickListener?.onClick(this)
        // Reports whether a listener handled the click; the menu calls this on Enter.
        return null != clickListener
    }

}
