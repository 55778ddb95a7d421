/*
 * Wraps an Android AlertDialog in a Window subclass so that callers set a title, content, button
 * labels and click callbacks through one object. The constructor builds the AlertDialog around the
 * window's content and adds a default negative button. open() registers the show listener, and
 * onShow then attaches a view click listener to each button the dialog created. A button click
 * runs the caller's callback when one is set, or else the overridable handler, which closes the
 * dialog by default. Titles go either to the dialog's own title area or to the action bar,
 * depending on whether enableActionBar has run.
 */
package com.evretor.app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.evretor.app.core.AppContext

open class Dialog(
    appContext: AppContext
) : Window(),
    DialogInterface.OnCancelListener,
    DialogInterface.OnClickListener,
    DialogInterface.OnShowListener {

    /* ACTION BAR */
    private var actionBarEnabled: Boolean = false

    /* ALERT DIALOG */
    protected val alertDialog: AlertDialog
    /* BUTTON CODES */
    companion object {
        /**
         * Button codes used by enableButton and disableButton: 1 is positive, 0 neutral and -1
         * negative; any other value matches no button.
         */
        private var BUTTON_POSITIVE: Int = 1
        val neutralButtonId: Int = 0
        val negativeButtonId: Int = -1
    }

    /* WRAPPER */
    @get:JvmName("onPositiveButtonClickListener_") @set:JvmName("onPositiveButtonClickListener_")
    var onPositiveButtonClickListener: (() -> Unit)? = null
    @get:JvmName("onNeutralButtonClickListener_") @set:JvmName("onNeutralButtonClickListener_")
    var onNeutralButtonClickListener: (() -> Unit)? = null
    @get:JvmName("onNegativeButtonClickListener_") @set:JvmName("onNegativeButtonClickListener_")
    var onNegativeButtonClickListener: (() -> Unit)? = null

    /* BUTTONS: property forms of the setters below, declared before init so the defaults set there stay */
    @get:JvmName("cancelable_") @set:JvmName("cancelable_")
    var cancelable: Boolean = true
        set(cancelable) {
            field = cancelable
            setCancelable(cancelable)
        }

    @get:JvmName("positiveButtonText_") @set:JvmName("positiveButtonText_")
    var positiveButtonText: String = ""
        set(text) {
            field = text
            setPositiveButtonText(text)
        }

    @get:JvmName("negativeButtonText_") @set:JvmName("negativeButtonText_")
    var negativeButtonText: String = ""
        set(text) {
            field = text
            setNegativeButtonText(text)
        }

    @get:JvmName("neutralButtonText_") @set:JvmName("neutralButtonText_")
    var neutralButtonText: String = ""
        set(text) {
            field = text
            setNeutralButtonText(text)
        }

    /**
     * The base init call comes before the builder, which reads context and content.
     */
    init {
        init(appContext)
        // Only the cancel listener is set here; button listeners are attached per button once the
        // dialog is shown.
        alertDialog = AlertDialog.Builder(context)
            .setView(content)
            .setOnCancelListener(this)
            .create()
        // Default buttons
        setNegativeButtonText("Cancel")
        // Action bar
    }

    override var title: String
        get() = super.title
        set(title) {
            // The base title is always stored, so that enableActionBar can copy it to the action
            // bar later.
            super.title = title
            if (!actionBarEnabled) alertDialog.setTitle(title)
            else actionBar.setTitle(title)
        }

    override fun init() {
    }

    override fun isOpen(): Boolean {
        return alertDialog.isShowing
    }

    override fun setContent(layoutId: Int) {
        // The true flag is passed to getSlot as given; a null slot makes the !! throw.
        val slot: ViewGroup = (appContext.windowManager.getSlot("com.evretor.app.slot.main", true) as ViewGroup?)!!
        setContent(layoutId, slot)
    }

    /**
     * Copies the stored title into the action bar and makes it the dialog's custom title view;
     * after this, the title setter writes to the action bar.
     */
    protected fun enableActionBar() {
        actionBar.setTitle(title)
        alertDialog.setCustomTitle(actionBar as View)
        actionBarEnabled = true
    }

    /**
     * getButton gives null when the dialog has no such button, and button also stays null when the
     * code matches none of the three, so both cases throw.
     */
    fun enableButton(buttonCode: Int) {
        var button: Button? = null
        if (buttonCode == BUTTON_POSITIVE) {
            button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        } else if (buttonCode == neutralButtonId) {
            button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        } else if (buttonCode == negativeButtonId) {
            button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        }
        if (button == null) throw NullPointerException("Button not available")
        button.visibility = View.VISIBLE
    }

    /**
     * Unlike enableButton, an unknown code throws before getButton is called; GONE also removes
     * the button from the layout rather than only hiding it.
     */
    fun disableButton(buttonCode: Int) {
        val button: Button
        if (buttonCode == BUTTON_POSITIVE) {
            button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        } else if (buttonCode == neutralButtonId) {
            button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        } else if (buttonCode == negativeButtonId) {
            button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        } else {
            throw NullPointerException("Button not available")
        }
        button.visibility = View.GONE
    }

    override fun open() {
        // The listener is set before show() so that onShow runs once the button views exist and
        // can take their own click listeners.
        alertDialog.setOnShowListener(this)
        alertDialog.show()
    }

    override fun close() {
        alertDialog.dismiss()
    }

    fun setCancelable(cancelable: Boolean) {
        alertDialog.setCancelable(cancelable)
    }

    fun setPositiveButtonText(text: String) {
        // this is passed as the dialog's button listener, but its onClick is empty; onShow puts
        // view listeners on the buttons, so clicks are handled there and close only through
        // close().
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, text, this)
    }

    fun setNegativeButtonText(text: String) {
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, text, this)
    }

    fun setNeutralButtonText(text: String) {
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, text, this)
    }

    fun setOnPositiveButtonClickListener(onPositiveButtonClickListener: (() -> Unit)?) {
        this.onPositiveButtonClickListener = onPositiveButtonClickListener
    }

    fun setOnNeutralButtonClickListener(onNeutralButtonClickListener: (() -> Unit)?) {
        this.onNeutralButtonClickListener = onNeutralButtonClickListener
    }

    fun setOnNegativeButtonClickListener(onNegativeButtonClickListener: (() -> Unit)?) {
        this.onNegativeButtonClickListener = onNegativeButtonClickListener
    }

    /**
     * A button without a label has no view and is skipped.
     */
    override fun onShow(dialogInterface: DialogInterface) {
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        if (positiveButton != null) {
            positiveButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // With no callback the overridable handler runs; with one, the callback runs,
                    // and because it returns Unit rather than null the handler is skipped, so the
                    // dialog stays open unless the callback closes it.
                    if (onPositiveButtonClickListener == null || onPositiveButtonClickListener!!() == null) {
                        onPositiveButtonClicked()
                    }
                }
            })
        }
        if (neutralButton != null) {
            neutralButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onNeutralButtonClickListener == null || onNeutralButtonClickListener!!() == null) {
                        onNeutralButtonClicked()
                    }
                }
            })
        }
        if (negativeButton != null) {
            negativeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onNegativeButtonClickListener == null || onNegativeButtonClickListener!!() == null) {
                        onNegativeButtonClicked()
                    }
                }
            })
        }
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
    }

    /**
     * Runs from onCancel when the dialog is cancelled, which only happens while it is cancelable.
     */
    protected fun onCanceled() {
    }

    /**
     * The default handlers close the dialog, and subclasses may override them.
     */
    protected open fun onPositiveButtonClicked() {
        close()
    }

    protected open fun onNeutralButtonClicked() {
        close()
    }

    protected open fun onNegativeButtonClicked() {
        close()
    }

    override fun onCancel(dialog: DialogInterface) {
        onCanceled()
    }
}
