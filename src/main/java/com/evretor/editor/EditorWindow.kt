/*
 * Hosts an EditorView in a serializable window and keeps unsaved text alive across closes and
 * restarts. init builds the view, then either reloads backed-up text for a restored, modified
 * window or opens the file; if a leftover backup differs from the file, it asks whether to restore
 * it. Text changes go to a TextChecker. Saving writes through the view and deletes the backup, and
 * serializing stores the cursor plus a backup copy. Shortcuts, toolbar actions and settings are
 * methods marked with annotations.
 */
package com.evretor.editor

import android.net.Uri
import android.text.Editable
import android.text.Layout
import android.text.Selection
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.util.Savable
import com.evretor.editor.java.R
import com.evretor.settings.OnSettingsAppliedListener
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import unnamed.FileUtils
import unnamed.TextChecker
import unnamed.ToastUtils
import unnamed.getDataDir
import unnamed.runLater
import java.io.File

open class EditorWindow(uri: Uri) : Window(),
    View.OnKeyListener,
    Savable,
    EditorView.OnTextAddedListener,
    EditorView.OnTextChangedListener,
    EditorView.OnTextRemovedListener,
    OnSettingsAppliedListener {

    /**
     * The bars are transient, so they are null after deserialization until JumpTo, Find or
     * FindAndReplace creates them again.
     */
    @Transient
    private var jumpBar: JumpBar? = null

    @Transient
    private var findBar: FindBar? = null

    @Transient
    private var findAndReplaceBar: FindAndReplaceBar? = null

    /**
     * Transient, so init must rebuild it before anything reads text, layout, lineNumbers or
     * symbolView.
     */
    @Transient
    lateinit var editorView: EditorView
        private set

    @Transient
    private lateinit var textChecker: TextChecker

    /**
     * Not transient, so the undo history is serialized with the window and handed to the new
     * EditorView in init.
     */
    private lateinit var undoManager: UndoManager

    /**
     * The uri as a string, kept for serialization; cachedUri is transient and is parsed again from
     * this on the first read of uri.
     */
    private val backupUri: String

    @Transient
    private var cachedUri: Uri? = uri

    var lastSavedTime: Long = 0
        private set

    var lastModifiedTime: Long = 0
        private set

    /**
     * Setting it also rewrites the title, with an asterisk prefix while true, e.g. "*notes.txt".
     */
    var isModified = false
        internal set(modified) {
            field = modified
            title = if (modified) "*$displayName"
            else displayName
        }

    private val displayName: String
        get() {
            return ToastUtils.getDisplayName(context, uri)
        }

    fun getUri() = uri

    @get:JvmName("uri_")
    val uri: Uri
        get() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(backupUri)
            }
            return cachedUri!!
        }

    /**
     * Cursor offset stored by onSerialize and reapplied after init; -1 means none was stored.
     */
    private var backupCursorPos = -1

    override fun isSaved(): Boolean {
        return !isModified
    }

    @get:JvmName("text_")
    val text: Editable
        get() = editorView.text

    fun getText() = text

    val layout: Layout?
        get() = editorView.layout

    val symbolView: SymbolView
        get() = lineNumbers.symbolView

    val lineNumbers: LineNumbers
        get() = editorView.lineNumbers

    /**
     * Only file-scheme uris map to a File; every other scheme gives null.
     */
    val file: File?
        get() {
            val uri = uri
            if (uri.scheme == "file") {
                return File(uri.path)
            }
            return null
        }

    /**
     * Reads the selection start, which is -1 when the text has no selection; writing collapses the
     * selection to that offset.
     */
    @set:JvmName("cursor_")
    var cursor: Int
        get() = Selection.getSelectionStart(text)
        set(index) = Selection.setSelection(text, index)

    fun setCursor(index: Int) {
        cursor = index
    }

    init {
        this.backupUri = uri.toString()
    }

    /**
     * Restorable only while the stored flag is true and the uri can still be read.
     */
    override var isRestorable: Boolean = true
        get() = field && ToastUtils.isUriReadable(uri, context)

    override fun init() {
        setShowTabs(true)
        setIcon(R.drawable.ic_edit_48dp)
        editorView = EditorView(appContext)
        editorView.addOnTextChangedListener(this)
        editorView.addOnTextAddedListener(this)
        editorView.addOnTextRemovedListener(this)
        editorView.addOnKeyListener(this)
        setContent(editorView)
        setDefaultWindowBar("Tools")
        textChecker = TextChecker(this)

        val backupText = readBackup()
        // A restored window that was modified and has a backup shows the backup text and keeps its
        // serialized undo history.
        if (isRestored && isModified && backupText != null) {
            if (isModified) {
                title = "*$displayName"
                editorView.setUri(uri)
                editorView.setText(backupText)
                textChecker.onTextRestored()
                editorView.undoManager = undoManager
            }
        } else {
            title = displayName
            editorView.openFile(uri)
            val fileText = text.toString()
            textChecker.setSavedText(fileText)
            // The serialized undo history is kept only when there is no backup or the backup
            // equals the file text; otherwise the view's own fresh manager is adopted.
            if (::undoManager.isInitialized && (backupText == null || backupText == fileText)) {
                editorView.undoManager = undoManager
            } else {
                undoManager = editorView.undoManager
            }
            // On a fresh open, a backup that differs from the file is leftover unsaved text, so
            // the user is asked about it.
            if (backupText != null && backupText != fileText && !isRestored) {
                showRestoreDialog(backupText)
            }
        }
        // Deferred so the cursor is set after the text is in place; the length check drops an
        // offset past the end of a shorter text.
        AppContext.runLater {
            if (backupCursorPos != -1 && backupCursorPos <= text.length) {
                cursor = backupCursorPos
            }
        }
    }

    private fun showRestoreDialog(backupText: String) {
        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage("You had previous unsaved text.\nDo you want to restore it.")
        dialog.setOnConfirmedListener {
            editorView.setUri(uri)
            editorView.setText(backupText)
            textChecker.onTextRestored()
            textChecker.checkText()
        }
        // Declining deletes the backup, so readBackup returns null afterwards and the prompt does
        // not come back.
        dialog.setOnNegativeButtonClickListener {
            dialog.close()
            deleteBackup()
        }
        dialog.open()
    }

    /**
     * Stores the cursor and writes the current text as the backup, so init can restore both; empty
     * text writes no backup.
     */
    override fun onSerialize() {
        backupCursorPos = cursor
        saveBackup(text)
    }

    override fun onDeserialize() {
        setIcon(R.drawable.ic_edit_48dp)
    }

    /**
     * Posted to the view's queue so that highlighting runs after the work already pending on it.
     */
    override fun onVisible() {
        editorView.post { editorView.highlighter.highlight() }
    }

    override fun onClose() {
        editorView.close()
    }

    override fun onTextAdded(text: Editable, index: Int, addedText: Spanned) {
    }

    override fun onTextRemoved(text: Editable, index: Int, removedText: Spanned) {
    }

    override fun onTextChanged(text: Editable) {
        lastModifiedTime = System.currentTimeMillis()
        textChecker.checkText()
    }

    /**
     * Only key-down events act, so each press fires once. Tab inserts a tab, Ctrl+S saves, Ctrl+Z
     * undoes and Ctrl+Shift+Z redoes; any other key returns false and is left to the view.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        val consumed: Boolean
        val ctrlPressed = event.isCtrlPressed
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            insert("\t")
            consumed = true
        } else if (ctrlPressed && keyCode == KeyEvent.KEYCODE_S) {
            Save()
            consumed = true
        } else if (ctrlPressed && keyCode == KeyEvent.KEYCODE_Z && !event.isShiftPressed) {
            undo()
            consumed = true
        } else if (ctrlPressed && keyCode == KeyEvent.KEYCODE_Z && event.isShiftPressed) {
            redo()
            consumed = true
        } else {
            consumed = false
        }
        return consumed
    }

    /**
     * Does nothing while unmodified. On success, the backup is deleted, the asterisk is dropped
     * from the title and the checker takes the saved text as its new baseline. On failure, an
     * unwritable file-scheme uri gets its own message.
     */
    fun save() {
        if (isSaved()) {
            return
        }
        if (editorView.saveFile()) {
            deleteBackup()
            title = displayName
            if (isModified) {
                ToastUtils.showToast(context, "Saved")
            } else {
                ToastUtils.showToast(context, "Resaved")
            }
            textChecker.setSavedText(editorView.text.toString())
            isModified = false
        } else {
            val file = file
            if (file != null && !file.canWrite()) {
                Toast.makeText(context, "File not writable", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Couldn't save file successfully", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun setText(text: String) {
        editorView.setText(text)
    }

    /**
     * Inserts one character per call at rising offsets, e.g. insert(3, "ab") puts a at 3 and b at
     * 4, so the text lands in order.
     */
    fun insert(index: Int, text: CharSequence) {
        var index = index
        val length = text.length
        for (i in 0 until length) {
            this.text.insert(index++, Character.toString(text[i]))
        }
    }

    fun insert(text: CharSequence) {
        insert(cursor, text)
    }

    fun moveCursorUp() {
        Selection.moveUp(text, layout)
    }

    fun moveCursorDown() {
        Selection.moveDown(text, layout)
    }

    fun moveCursorRight() {
        Selection.moveRight(text, layout)
    }

    fun moveCursorLeft() {
        Selection.moveLeft(text, layout)
    }

    // Unsaved text is backed up under the data directory, one file per uri
    private fun readBackup(): String? {
        val backupDir = AppContext.getDataDir()
        val uri = uri.toString()
        val fileName = "var/editor/" + uri.replace('/', '@')
        val backup = File(backupDir, fileName)
        if (!backup.exists()) {
            return null
        }
        val text = FileUtils.readText(backup)
        // An empty backup file counts as no backup.
        return if (text.isEmpty()) {
            null
        } else text
    }

    private fun saveBackup(text: CharSequence) {
        // Empty text is never written, so emptying the document leaves any older backup file in
        // place.
        if (text.isEmpty()) {
            return
        }
        val backupDir = AppContext.getDataDir()
        val uri = uri.toString()
        val fileName = "var/editor/" + uri.replace('/', '@')
        val backup = File(backupDir, fileName)
        // Creates the var/editor directories on first use so that the write has somewhere to go.
        if (!backup.exists()) {
            backup.parentFile.mkdirs()
        }
        FileUtils.writeText(text, backup)
    }

    private fun deleteBackup() {
        val backupDir = AppContext.getDataDir()
        val uri = uri.toString()
        val fileName = "var/editor/" + uri.replace('/', '@')
        val backup = File(backupDir, fileName)
        backup.delete()
    }

    override fun onSettingsApplied() {
        editorView.post { editorView.highlighter.highlight() }
    }

    /**
     * An unmodified window drops its backup and closes at once. A modified one asks first and, on
     * confirmation, writes a backup so the text is offered again the next time the uri is opened.
     */
    override fun close() {
        if (!isModified) {
            deleteBackup()
            super.close()
            return
        }
        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage("You have not saved your changes.\nAre you sure you want to exit.")
        dialog.setPositiveButtonText("Yes")
        dialog.setNegativeButtonText("No")
        dialog.setOnConfirmedListener {
            saveBackup(text)
            // The qualified super reaches Window.close from inside the lambda; a plain close call
            // here would run this override and show the dialog again.
            super@EditorWindow.close()
        }
        dialog.open()
    }

    @Setting(
        path = "Editor",
        priority = 1,
        minimum = 16
    )
    @PossibleValues(
        intValues = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35]
    )
    /**
     * The offered sizes are the 10 to 35 listed in PossibleValues, and the value goes straight to
     * the view.
     */
    fun setTextSize(size: Int) {
        editorView.textSize = size
    }

    @Setting(
        path = "Editor",
        priority = 2,
        hidden = true
    )
    /**
     * Hidden setting that switches the view's highlighting on or off.
     */
    fun EnableHighlighting(enabled: Boolean) {
        if (enabled) {
            editorView.enableHighlighting()
        } else {
            editorView.disableHighlighting()
        }
    }

    @UIAction(
        icon = R.drawable.ic_save_48dp,
        label = "Save",
        priority = 3
    )
    fun Save(): Boolean {
        save()
        return true
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_48dp,
        priority = 2
    )
    /**
     * Toggles the bar named Keys, the same name that the Tab and arrow actions give as their path.
     */
    fun Keys(): Boolean {
        toggleWindowBar("Keys")
        return true
    }

    @UIAction(
        icon = R.drawable.ic_tab_48dp,
        priority = 1,
        path = "Keys"
    )
    fun Tab(): Boolean {
        editorView.insertText("\t")
        return true
    }

    fun LRM(): Boolean {
        editorView.insertChar('\u200e')
        return true
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_up,
        priority = 2,
        path = "Keys",
        pressing = true
    )
    /**
     * With no selection (-1), the caret is first put at 0 so that Selection has a position to move
     * from; the other arrows use the same guard.
     */
    fun ArrowUp(): Boolean {
        if (cursor == -1) {
            cursor = 0
        }
        moveCursorUp()
        return true
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_down,
        priority = 3,
        path = "Keys",
        pressing = true
    )
    fun ArrowDown(): Boolean {
        if (cursor == -1) {
            cursor = 0
        }
        moveCursorDown()
        return true
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_right,
        priority = 5,
        path = "Keys",
        pressing = true
    )
    fun ArrowRight(): Boolean {
        if (cursor == -1) {
            cursor = 0
        }
        moveCursorRight()
        return true
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_left,
        priority = 4,
        path = "Keys",
        pressing = true
    )
    fun ArrowLeft(): Boolean {
        if (cursor == -1) {
            cursor = 0
        }
        moveCursorLeft()
        return true
    }

    @UIAction(
        icon = R.drawable.ic_tools_48dp,
        label = "Jump to",
        priority = 1,
        path = "Tools"
    )
    /**
     * The bar is created on first use, and the same instance is expanded on every later call.
     */
    fun JumpTo(): Boolean {
        if (jumpBar == null) {
            jumpBar = JumpBar(context, this)
        }
        expandWindowBar(jumpBar!!)
        return true
    }

    @UIAction(
        icon = R.drawable.ic_find_48dp,
        priority = 2,
        path = "Tools"
    )
    fun Find(): Boolean {
        if (findBar == null) {
            findBar = FindBar(context, this)
        }
        expandWindowBar(findBar!!)
        return true
    }

    @UIAction(
        icon = R.drawable.ic_search_replace_48dp,
        priority = 3,
        path = "Tools"
    )
    fun FindAndReplace(): Boolean {
        if (findAndReplaceBar == null) {
            findAndReplaceBar = FindAndReplaceBar(context, this)
        }
        expandWindowBar(findAndReplaceBar!!)
        return true
    }

    @UIAction(
        icon = R.drawable.ic_undo_48dp,
        priority = 4,
        path = "Tools",
        pressing = true
    )
    fun undo(): Boolean {
        editorView.undo()
        return true
    }

    @UIAction(
        icon = R.drawable.ic_redo_48dp,
        priority = 5,
        path = "Tools",
        pressing = true
    )
    fun redo(): Boolean {
        editorView.redo()
        return true
    }

    companion object {
        /**
         * Fixed id for Java serialization; changing it makes windows serialized under the old id
         * fail to deserialize.
         */
        private const val serialVersionUID = 8L
    }
}

// The setter forms this file calls on the framework's properties
private fun Window.setIcon(id: Int) {
    icon = id
}

/**
 * Property form of isRestored(), read by init.
 */
private val Window.isRestored: Boolean
    get() = isRestored()
