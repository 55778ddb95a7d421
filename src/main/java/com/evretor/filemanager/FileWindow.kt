/*
 * Provides a file-manager window that lists directory nodes in a FileList, moves between them, and
 * runs file actions on the current selection. Taps and long presses drive a selection state kept
 * in action-bar mode bits: bit 2 after the first pick, and bit 4 once more are picked or
 * everything is selected. The UIAction methods and Done read and reset these bits. Navigation goes
 * through navigateTo, which also stops a running search; a search runs findNodes on its own thread
 * and posts each hit back into the list. The current directory survives serialization through
 * backupNode and is saved to preferences when the window becomes visible.
 */
package com.evretor.filemanager

import android.content.Intent
import android.net.Uri
import android.text.Selection
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.evretor.app.core.AppContext
import com.evretor.app.ui.Action
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.ui.content
import com.evretor.app.ui.defaultWindowBar
import com.evretor.app.ui.setTitle
import com.evretor.app.util.Build
import com.evretor.editor.java.R
import com.evretor.settings.Setting
import com.evretor.tree.NodeView

import java.io.File

import unnamed.ActionFactory
import unnamed.ActionPopupMenu
import unnamed.FileUtils
import unnamed.JavaScope
import unnamed.PreferenceStore
import unnamed.toast

class FileWindow : Window(), ConfirmationDialog.OnConfirmedListener, FileManager.OnFileOperationFinishedListener, FileManager.OnNodeFoundListener, NodeView.OnNodeClickListener, NodeView.OnNodeLongClickListener {
    @Transient
    private lateinit var fileList: FileList
    @Transient
    private lateinit var preferences: PreferenceStore
    /**
     * Not transient, so it is kept through serialization; onSerialize fills it with the current
     * FileNode, and init() reopens it or falls back to FileUtils.defaultPath() when it is null.
     */
    private var backupNode: FileNode? = null
    @Transient
    private var searchBar: SearchBar? = null
    /**
     * Kept so navigateTo can interrupt a running search when the user moves away while bit 8 of
     * the action-bar mode is set.
     */
    @Transient
    private var searchThread: Thread? = null
    /**
     * The getter always returns the folder drawable, whatever value is stored.
     */
    override var icon = 0
        get() = R.drawable.ic_folder_24dp

    /**
     * Called by dialogs and FileOperation after they change files, so the listing shows the
     * result.
     */
    override fun onFileOperationFinished() { fileList.refresh() }

    init {
        preferredSlot = "com.evretor.app.slot.left"
    }

    /**
     * Null when the current node is not a PathNode; assigning wraps the file in a FileNode and
     * goes through navigateTo, so the assigned value must not be null.
     */
    var file: File?
        get() {
            val currentNode = fileList.currentNode as? PathNode
            return currentNode?.file
        }
        set(file) {
            navigateTo(FileNode((file!!)))
        }

    /**
     * Runs FileManager.findNodes under the given root, with this window receiving each match
     * through onNodeFound.
     */
    inner class SearchRunnable(private val regex: String, private val node: JavaScope) : Runnable {
        override fun run() {
            // An interrupt from navigateTo ends the search quietly, and the progress bar is still
            // switched off afterwards.
            try {
                FileManager.findNodes(regex, node as PathNode, this@FileWindow)
            } catch (e: InterruptedException) {
            }
            // The progress bar is updated through AppContext.post rather than directly from this
            // worker thread.
            AppContext.post {
                enableProgressBar(
                    false
                )
            }
        }

    }

    /**
     * Leaving a search first interrupts its thread and hides the progress bar; assigning mode 1
     * then replaces every other mode bit, which also drops the selection bits.
     */
    private fun navigateTo(newNode: JavaScope) {
        if (actionBar.hasMode(8)) {
            searchThread!!.interrupt()
            enableProgressBar(false)
        }
        actionBar.mode = 1
        // GoBack's back() has opened the node already
        if (newNode != fileList.currentNode) fileList.openNode(newNode)
    }

    private val currentNode: JavaScope
        get() = fileList.currentNode
    /**
     * Builds the text for the delete prompt from the current selection; for example, 2 files and 1
     * folder give "2 files and 1 folder.", and the period is always appended.
     */
    private val selectionSummary: String
        get() {
            var noOfFiles = 0
            var noOfFolders = 0
            for (node in fileList.selectedNodes) {
                if (node.isDirectory) {
                    ++noOfFolders
                } else {
                    ++noOfFiles
                }
            }
            var summary = ""
            if (noOfFiles > 0) {
                summary = "$summary$noOfFiles"
                summary += if (noOfFiles == 1) {
                    " file"
                } else {
                    " files"
                }
            }
            if (noOfFolders > 0) {
                if (noOfFiles > 0) {
                    summary = "$summary and"
                }
                summary = "$summary $noOfFolders"
                summary += if (noOfFolders == 1) {
                    " folder"
                } else {
                    " folders"
                }
            }
            summary = "$summary."
            return summary
        }

    override fun init() {
        preferredSlot = "com.evretor.app.slot.left"
        title = "File manager"
        fileList = FileList(this)
        fileList.setOnNodeClickListener(this)
        fileList.setOnNodeLongClickListener(this)
        content = fileList
        // Created before onVisible and GoTo read or write it.
        preferences = PreferenceStore(context, "application")
        navigateTo(backupNode ?: FileUtils.defaultPath())
        defaultWindowBar = "Bottom"
    }

    /**
     * Only FileNode locations are saved; other node kinds leave the last stored path unchanged.
     */
    override fun onVisible() {
        val node = currentNode
        if (node is FileNode) {
            preferences!!.putString("com.evretor.filemanager.key.current_file", node.path)
            preferences!!.apply()
        }
    }

    /**
     * A current node that is not a FileNode keeps the earlier backupNode rather than clearing it.
     */
    override fun onSerialize() {
        super.onSerialize()
        val node = currentNode
        if (node is FileNode) {
            backupNode = node
        }
    }

    /**
     * Sets the location first, then calls open() to show the window on it.
     */
    fun open(file: File) {
        this.file = file
        open()
    }

    fun refresh() {
        fileList.refresh()
    }

    override fun onNodeClick(view: NodeView) {
        val node = view.node
        // While either selection bit is set (mask 6 = 2|4), a tap toggles selection like a long
        // press instead of opening the node.
        if (actionBar.mode and 6 != 0) {
            onNodeLongClick(view)
            return
        }
        if (node is PathNode && node.isOpenable) {
            navigateTo(node)
            return
        }
        // Plain files go to the FileManager service; nodes that are neither openable nor files are
        // ignored.
        if (node is PathNode && node.isFile) {
            val file = node.file
            appContext.getService(FileManager::class.java).openFile(file)
            return
        }
    }

    override fun onNodeLongClick(view: NodeView) {
        val node = view.node
        if (node is PathNode) {
            // The back entry can never be selected.
            if (node == fileList.backNode) {
                return
            }
            // With one node picked, long-pressing it again clears the selection through Done;
            // long-pressing another node switches to bit 4 and adds it.
            if (actionBar.mode and 2 != 0) {
                if (fileList.isSelected(node)) {
                    Done()
                } else {
                    actionBar.removeMode(2)
                    actionBar.addMode(4)
                    fileList.selectNode(view.node)
                }
                return
            } else if (actionBar.mode and 4 != 0) {
                if (fileList.isSelected((view.node))) {
                    fileList.deselectNode(view.node)
                    if (fileList.getSelectedNodesSize() == 1) {
                        actionBar.addMode(2)
                        actionBar.removeMode(4)
                    }
                } else {
                    fileList.selectNode((node))
                }
                return
            }
            // No selection yet: clear bit 1 and start with this node under bit 2.
            actionBar.removeMode(1)
            actionBar.addMode(2)
            fileList.selectNode(view.node)
        }
    }

    @UIAction(icon = R.drawable.ic_home_white_24dp, style = 2, priority = 10)
    @Build(value = ["com.evretor.ide", "com.evretor.terminal", "com.evretor.ide.java"])
    fun Home(): Boolean {
        fileList.openPath(AppContext.homePath)
        return true
    }

    @UIAction(icon = R.drawable.ic_storage_white_24dp, style = 2, priority = 10)
    fun Storage(): Boolean {
        fileList.openPath(FileManager.externalPath)
        return true
    }

    @UIAction(icon = R.drawable.ic_keyboard_arrow_left_white_24dp, style = 1, path = "Bottom")
    fun GoBack(): Boolean {
        // goBack returns the node to show, or null when there is nowhere to go, in which case
        // false is returned.
        val node = fileList.goBack()
        if (node != null) {
            navigateTo(node)
            return true
        }
        return false
    }

    @UIAction(icon = R.drawable.ic_refresh_white_24dp, style = 2, path = "Bottom", label = "Refresh")
    fun Refresh(): Boolean {
        fileList.refresh()
        return true
    }

    @UIAction(icon = R.drawable.ic_add_black_24dp, style = 1, priority = 8)
    fun New(view: View): Boolean {
        // Merges the actions listed under the "New" path with the sub-actions of every
        // window-manager action labelled "New", then shows them in a popup anchored to the pressed
        // view.
        val list = ArrayList<Action>()
        list.addAll(ActionFactory.getActionsForPath(context, "New", this))
        for (action in windowManager.actions.filter({ a -> a.label == "New" })) {
            list.addAll(action.subActions)
        }
        val popupMenu = ActionPopupMenu(context, view)
        popupMenu.addActions(list)
        popupMenu.show()
        return true
    }

    @UIAction(label = "File", style = 1, path = "New")
    fun NewFile(): Boolean {
        // Creation needs a real directory path; when the current node is not a PathNode, the user
        // is told and false is returned.
        val file = this.file
        if (file != null) {
            val dialog = NewFileDialog(appContext)
            dialog.onFileOperationFinishedListener = this
            dialog.setPath(file.path)
            dialog.open()
            return true
        } else {
            context.toast("Can't create a file here")
        }
        return false
    }

    @UIAction(label = "Folder", style = 1, path = "New")
    fun NewFolder(): Boolean {
        val file = this.file
        if (file != null) {
            val dialog = NewFileDialog(appContext)
            dialog.onFileOperationFinishedListener = this
            dialog.setPath(file.path)
            // Same dialog as NewFile, switched to folder mode before it opens.
            dialog.mode = NewFileDialog.FOLDER_MODE
            dialog.open()
            return true
        } else {
            context.toast("Can't create a folder here")
        }
        return false
    }

    @UIAction(icon = 2131165296, style = 4, path = "Bottom")
    fun GoTo(): Boolean {
        // Pre-fills the last path that was opened successfully, with the cursor placed after its
        // last character.
        val lastTypedText = preferences.getString("com.evretor.filemanager.key.goto", null)
        val editText = EditText(context)
        editText.isSingleLine = true
        if (!lastTypedText.isNullOrBlank()) {
            editText.setText(lastTypedText)
            Selection.setSelection((editText.editableText), lastTypedText.length)
        }
        val dialog = Dialog(appContext)
        dialog.setTitle("Go to...")
        dialog.setContent(editText)
        dialog.setPositiveButtonText("Go")
        dialog.setOnPositiveButtonClickListener {
            val userInput = editText.text.toString()
            // Blank input and paths that don't exist leave the dialog open with a toast; only an
            // existing path closes it, navigates through the file setter and is remembered.
            if (userInput.isBlank()) {
                context.toast("Enter a path")
                return@setOnPositiveButtonClickListener
            }
            val file = File(userInput)
            if (file.exists()) {
                dialog.close()
                this.file = file
                preferences.putString("com.evretor.filemanager.key.goto", userInput)
                preferences.apply()
            } else {
                context.toast("Entered path doesn't exist")
            }
        }
        dialog.open()
        return true
    }

    @UIAction(icon = R.drawable.ic_search_24dp, style = 3, path = "Bottom")
    fun Search(): Boolean {
        // The search bar is created once and reused; each press shows or hides it.
        if (searchBar == null) {
            searchBar = SearchBar(context, this)
        }
        toggleWindowBar((searchBar!!))
        return true
    }

    fun search(regex: String) {
        // Mode 9 sets bits 8 and 1, so navigateTo later sees the search bit and stops this thread.
        actionBar.mode = 9
        var node = fileList.currentNode
        // If the list is not showing a PathNode, the top of the history is searched instead.
        if (node !is PathNode) {
            node = fileList.history.peek()
        }
        if (node !is PathNode) {
            context.toast("Can't search here")
            return
        }
        // The list is emptied so that onNodeFound can fill it with matches as they arrive.
        fileList.clearNodes()
        enableProgressBar(true)
        val thread = Thread(SearchRunnable(regex, node))
        thread.start()
        searchThread = thread
    }

    /**
     * Called on the search thread; the node is added to the list through AppContext.post.
     */
    override fun onNodeFound(node: PathNode) {
        AppContext.post { fileList.addNode(node) }
    }

    @UIAction(icon = 2131165301, style = 1, index = 0, weight = 10)
    fun OpenLocation(): Boolean {
        val nodes = fileList.selectedNodes
        if (nodes.isEmpty()) {
            Toast.makeText(context, "Select a file first", Toast.LENGTH_LONG).show()
            return false
        }
        actionBar.mode = 1
        enableProgressBar(false)
        for (node in nodes) {
            navigateTo((node.parent!!))
            break
        }
        return true
    }

    @UIAction(icon = R.drawable.ic_edit_white_24dp, style = 2, index = 6)
    fun Edit(): Boolean {
        val nodes = fileList.selectedNodes
        // Opens one EditFileDialog per selected FileNode; other selected nodes are skipped, and
        // the selection is cleared afterwards.
        for (node in nodes) {
            if (node is FileNode) {
                val dialog = EditFileDialog(appContext)
                dialog.onFileOperationFinishedListener = this
                dialog.open((node.file))
            }
        }
        Done()
        return true
    }

    @UIAction(icon = R.drawable.ic_content_copy_white_24dp, index = 6, style = 3)
    fun Copy(): Boolean {
        // Opens a folder picker at the current node and passes the chosen destination to execute
        // with operation 1; Cut below does the same with 2.
        val dialog = FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setTitle("Paste")
        dialog.setPositiveButtonText("Paste")
        dialog.setOnFileSelectedListener { file: File ->
            execute(file, 1)
            true
        }
        dialog.open(currentNode)
        return true
    }

    @UIAction(icon = R.drawable.ic_content_cut_white_24dp, index = 6, style = 4)
    fun Cut(): Boolean {
        val dialog = FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setTitle("Paste")
        dialog.setPositiveButtonText("Paste")
        dialog.setOnFileSelectedListener { file: File ->
            execute(file, 2)
            true
        }
        dialog.open(currentNode)
        return true
    }

    /**
     * The selected nodes are copied into the operation before Done runs, because Done deselects
     * everything and the selection would then be empty. Values other than 1 and 2 leave the type
     * unset.
     */
    private fun execute(file: File, operation: Int) {
        val fileOperation = FileOperation(appContext)
        val files = fileOperation.nodes
        files.addAll(fileList.selectedNodes)
        fileOperation.setDestination(file)
        fileOperation.setFinishedListener(this)
        if (operation == 1) {
            fileOperation.setOperationType(1)
        } else if (operation == 2) {
            fileOperation.setOperationType(2)
        }
        fileOperation.startOperation()
        Done()
    }

    @UIAction(icon = R.drawable.ic_delete_white_24dp, index = 6, style = 6)
    fun Delete(): Boolean {
        // Nothing is deleted here; onConfirmed runs the deletion only after the user confirms.
        val dialog = ConfirmationDialog(appContext)
        dialog.setOnConfirmedListener(this)
        dialog.setMessage("Are you sure you want to delete $selectionSummary")
        dialog.setPositiveButtonText("Yes")
        dialog.setNegativeButtonText("No")
        dialog.open()
        return true
    }

    /**
     * Type 3 is used for deletion; as in execute, the selection is gathered before Done clears it.
     */
    override fun onConfirmed() {
        val fileOperation = FileOperation(appContext)
        val files = fileOperation.nodes
        files.addAll(fileList.selectedNodes)
        fileOperation.setFinishedListener(this)
        fileOperation.setOperationType(3)
        fileOperation.startOperation()
        Done()
    }

    fun Send(): Boolean {
        val nodes = fileList.selectedNodes
        // Any folder in the selection cancels the whole send, with one message for a lone folder
        // and another for a larger selection.
        for (node in nodes) {
            if (node.isDirectory) {
                if (nodes.size == 1) {
                    Toast.makeText(context, "Can't send a folder", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, "Folder can't be sent", Toast.LENGTH_LONG).show()
                }
                return false
            }
        }
        val fm = appContext.getService(FileManager::class.java)
        val uris = ArrayList<Uri?>()
        // Each file is shared as a URI from FileManager.getUriForFile, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
        for (node in nodes) {
            uris.add(fm.getUriForFile(node.file))
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "*/*"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, "Send")
        context.startActivity(chooser)
        Done()
        return true
    }

    @UIAction(icon = R.drawable.ic_select_all_white_24dp, style = 1, index = 6, priority = 4)
    fun SelectAll(): Boolean {
        // Acts as a toggle: when everything is already selected, it clears the selection through
        // Done.
        if (!fileList.isAllSelected()) {
            actionBar.removeMode(2)
            actionBar.addMode(4)
            fileList.selectAll()
        } else {
            Done()
        }
        return true
    }

    @UIAction(icon = R.drawable.ic_keyboard_arrow_down_white_24dp, style = 1, index = 6)
    fun Done(): Boolean {
        fileList.deselectAll()
        actionBar.removeMode(6)
        actionBar.addMode(1)
        return true
    }

    /**
     * The flag lives on FileManager and is shared by everything that reads it; the list is
     * refreshed only when the value actually changes.
     */
    @Setting(path = "File manager", defaultValue = "false")
    fun setShowHiddenFiles(yes: Boolean) {
        if (FileManager.SHOW_HIDDEN_FILES == yes) {
            return
        }
        FileManager.SHOW_HIDDEN_FILES = yes
        fileList.refresh()
    }

    companion object {
        private const val serialVersionUID = 5L
    }
}
