/*
 * A warning dialog that shows a message in a padded 20sp TextView with a Confirm button.
 * Confirming calls the stored OnConfirmedListener and closes, and throws if no listener was set. A
 * plain function can be passed instead, and is wrapped in an OnConfirmedListener.
 */
package com.evretor.app.ui

import android.widget.TextView
import com.evretor.app.core.AppContext
import unnamed.DimensionUtils

class ConfirmationDialog(appContext: AppContext) : Dialog(appContext) {
    private val messageView: TextView

    private var listener: OnConfirmedListener? = null

    init {
        title = "Warning !"

        messageView = TextView(context)
        messageView.textSize = 20f

        val padding = DimensionUtils.dpToPx(context, 25f).toInt()
        messageView.setPadding(padding, padding, padding, padding)

        setContent(messageView)

        positiveButtonText = "Confirm"
    }

    companion object {

        private val serialVersionUID: Long = 0
    }

    // Property forms of the setters below
    @get:JvmName("message_") @set:JvmName("message_")
    var message: String
        get() = messageView.text.toString()
        set(message) = setMessage(message)

    @get:JvmName("onConfirmedListener_") @set:JvmName("onConfirmedListener_")
    var onConfirmedListener: (() -> Unit)? = null
        set(listener) {
            // Assigning null only clears this field; the listener set earlier stays in use.
            field = listener
            if (listener != null) setOnConfirmedListener(listener)
        }

    fun setMessage(message: String) {
        messageView.text = message
    }

    fun setOnConfirmedListener(listener: () -> Unit) {
        setOnConfirmedListener(object : OnConfirmedListener {
            override fun onConfirmed() {
                listener()
            }
        })
    }

    fun setOnConfirmedListener(listener: OnConfirmedListener) {
        this.listener = listener
    }

    /**
     * The listener runs before close, so an exception in it leaves the dialog open.
     */
    override fun onPositiveButtonClicked() {
        if (listener == null) {
            throw IllegalStateException("You have to set the OnConfirmedListener on the ConfirmationDialog.")
        }

        listener!!.onConfirmed()
        close()
    }

    interface OnConfirmedListener {
        fun onConfirmed()
    }
}
