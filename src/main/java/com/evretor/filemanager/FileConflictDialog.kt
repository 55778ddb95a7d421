package com.evretor.filemanager

import android.widget.CheckBox
import android.widget.TextView
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.setTitle
import com.evretor.editor.java.R
import java.io.File

/**
 * A dialog that pops up when a merge or overwrite should happen.
 */
class FileConflictDialog(appContext: AppContext) : Dialog(appContext) {
    /**
     * The listener notified when the user picks an option.
     */
    private var listener: OnUserPromptFinishedListener? = null

    /**
     * The view that displays the node conflict data.
     */
    private val nameView: TextView

    /**
     * True when the user selects the check mark and false otherwise.
     */
    private val allOption: CheckBox

    /**
     * The node that holds information on the source path.
     */
    private var node: PathNode? = null

    /**
     * The destination file that has a conflict with the node.
     */
    private var dest: File? = null

    /**
     * Used to decide what be performed by the user when clicking the positive button.
     */
    private var positiveButtonAction = 0

    /**
     * A class used to notify a listener about when the user picks a option.
     */
    interface OnUserPromptFinishedListener {
        /**
         * Action performed after choosing a action.
         *
         * @param flags The chosen action, possibly combined with the apply-to-all flag.
         */
        fun onPromptResult(flags: Int)
    }

    /**
     * Set the source node.
     *
     * @param node The node that has a conflict.
     */
    fun setNode(node: PathNode) {
        this.node = node
        nameView.setText(node.name)
    }

    /**
     * Select the destination file in a conflict.
     *
     * @param dest The destination file.
     */
    fun setDest(dest: File) {
        this.dest = dest
    }

    /**
     * Assign the user prompt result listener.
     *
     * @param listener The user prompt result listener.
     */
    fun setOnUserPromptFinishedListener(listener: OnUserPromptFinishedListener) {
        this.listener = listener
    }

    fun getNode(): PathNode? = node

    fun getDest(): File? = dest

    @set:JvmName("onUserPromptFinishedListener_")
    var onUserPromptFinishedListener: OnUserPromptFinishedListener?
        get() = listener
        set(listener) { this.listener = listener }

    /**
     * Enable the Skip option.
     */
    fun enableSkip() {
        enableButton(Dialog.negativeButtonId())
    }

    /**
     * Disable the Skip option.
     */
    fun disableSkip() {
        disableButton(Dialog.negativeButtonId())
    }

    /**
     * Enable the Rename option.
     */
    fun enableRename() {
        enableButton(Dialog.neutralButtonId())
    }

    /**
     * Disable the Rename option.
     */
    fun disableRename() {
        disableButton(Dialog.neutralButtonId())
    }

    /**
     * Open the dialog.
     */
    override fun open() {
        // Choose the positive action from the kinds of the source and the destination.
        if (!node!!.isDirectory) {
            setPositiveButtonText("Overwrite")
            positiveButtonAction = FileManager.modeReplace
        } else if (dest!!.isDirectory) {
            setPositiveButtonText("Merge")
            positiveButtonAction = FileManager.modeMerge
        }

        // Defer to super to show the dialog.
        super.open()
    }

    /**
     * Apply the Overwrite or merge results.
     */
    override fun onPositiveButtonClicked() {
        close()
        if (!allOption.isChecked()) {
            listener!!.onPromptResult(positiveButtonAction)
        } else {
            listener!!.onPromptResult(positiveButtonAction or applyAllFlag)
        }
    }

    /**
     * Rename the chosen file.
     */
    override fun onNeutralButtonClicked() {
        close()
        if (!allOption.isChecked()) {
            listener!!.onPromptResult(FileManager.modeRename)
        } else {
            listener!!.onPromptResult(FileManager.modeRename or applyAllFlag)
        }
    }

    /**
     * Don't do the current operation.
     */
    override fun onNegativeButtonClicked() {
        close()
        if (!allOption.isChecked()) {
            listener!!.onPromptResult(FileManager.modeSkip)
        } else {
            listener!!.onPromptResult(FileManager.modeSkip or applyAllFlag)
        }
    }

    companion object {
        /**
         * A UID for serializing the dialog.
         */
        private val serialVersionUID = 0L

        /**
         * The flag added to the chosen action when it should apply to all conflicts.
         */
        var applyAllFlag = 8
            private set

        val applyAllMask: Int
            get() = applyAllFlag
    }

    /**
     * Initialize the prompt.
     */
    init {
        setTitle("Conflict")
        setCancelable(false)
        setContent(R.layout.fileconflictdialog)
        nameView = findViewById(R.id.file_name)
        allOption = findViewById(R.id.option_all)
        setNegativeButtonText("Skip")
        setNeutralButtonText("Rename")
    }
}

// Property forms callers use
var FileConflictDialog.node: PathNode?
    get() = getNode()
    set(node) { setNode(node!!) }

var FileConflictDialog.dest: File?
    get() = getDest()
    set(dest) { setDest(dest!!) }

private fun Dialog.Companion.negativeButtonId(): Int = negativeButtonId

private fun Dialog.Companion.neutralButtonId(): Int = neutralButtonId
