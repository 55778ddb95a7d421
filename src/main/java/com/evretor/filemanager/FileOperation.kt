/*
 * Runs a copy, cut or delete over a queue of path nodes on worker threads and shows its progress
 * in a dialog or a notification. startOperation rejects a destination inside a source and then
 * starts a thread running execute. For copy and cut, execute sums the byte total in a pooled task,
 * then hands each top-level node to processNode. Copies submit every child as its own future,
 * while moves handle directory children inline, and all workers add to processedBytes through the
 * synchronized onProgress. execute polls for completion every half second, refreshing the UI, and
 * a file conflict blocks its worker until onPromptResult delivers the user's answer.
 */
package com.evretor.filemanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.evretor.app.core.AppContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import unnamed.FileOperationProgressDialog
import unnamed.ToastUtils

/**
 * Implements the conflict, prompt-answer and progress callbacks itself, so workers and the dialog
 * call back into the one instance that holds the shared counters and conflict modes.
 */
class FileOperation(val appContext: AppContext)
    : FileConflictDialog.OnUserPromptFinishedListener,
      FileManager.OnFileConflictListener, OnProgressListener {
    /**
     * operationType holds one of these codes; its default 0 makes the check in execute throw.
     */
    companion object {
        private val TAG = FileOperation::class.java.simpleName

        // Operation types
        private const val Copy = 1
        private const val Cut = 2
        private const val Delete = 3
    }

    val context = appContext.context

    /**
     * Read by updateProgress to hide all progress during the first half second; nanoTime is
     * monotonic, so clock changes can't shift that window.
     */
    val startTimeNanos = System.nanoTime()
    val startTimeMillis = System.currentTimeMillis()
    /** Paths to be processed */
    val nodes = ArrayDeque<PathNode>()
    /** Destination directory (for copy and cut operations) */
    @set:JvmName("destination_")
    var destination: File? = null
    /**
     * Renaming the generated setters keeps them from clashing with the explicit setDestination,
     * setFinishedListener and setOperationType methods below, which have the same JVM signatures.
     */
    @set:JvmName("operationType_")
    var operationType = 0
    @set:JvmName("finishedListener_")
    var finishedListener: FileManager.OnFileOperationFinishedListener? = null

    fun setDestination(destination: File?) { this.destination = destination }
    fun setFinishedListener(listener: FileManager.OnFileOperationFinishedListener?) { finishedListener = listener }
    fun setOperationType(type: Int) { operationType = type }

    /**
     * Written only by computeTotalSize on one pooled thread; stays 0 for a delete.
     */
    var totalSize = 0L
        private set
    /**
     * Set only for copy and cut, so during a delete isFutureDone is always false.
     */
    private var operationFuture: Future<Unit>? = null
    var currentNode: PathNode? = null
    var processedBytes = 0L
        private set
    /**
     * A copy-on-write list, because workers append child futures while the polling loop iterates
     * it.
     */
    private val futures = CopyOnWriteArrayList<Future<Unit>>()
    /**
     * Set by cancel from any thread; checked before each node and after each buffer written in
     * copyStream.
     */
    private var canceled = false
    private var failed = false
    val isFutureDone: Boolean
        get() = operationFuture != null && operationFuture!!.isDone
    val progressPercent: Int
        get() {
            if (isFutureDone && totalSize != 0L /* dont divide by 0 */) {
                // Dividing by 100 always terminates, so the unscaled divide can't throw; e.g.
                // totalSize 2000 gives 20, and 500 processed bytes give 500 / 20 = 25.00, so 25.
                val tenth = BigDecimal(totalSize).divide(BigDecimal(100))
                if (processedBytes != 0L) {
                    return BigDecimal(processedBytes).divide(tenth, 2, RoundingMode.DOWN).intValue()
                }
            }
            // A delete operation has no total size to compare against.
            // Once none of its nodes exist anymore, treat it as completely finished.
            if (operationType == Delete && !nodes.any { it.exists() }) {
                return 100
            }
            return 0
        }
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var progressDialog: FileOperationProgressDialog? = null
    private var notification: FileOperationNotif? = null
    private var conflictDialog: FileConflictDialog? = null
    private var dirConflictMode = 0
    private var fileConflictMode = 0
    private var promptResult = 0
    private val isOperationComplete: Boolean
        get() {
            if (failed || canceled) {
                return true
            } else if (isFutureDone) {
                // Done when every copy has ended: sizes may be unknown (-1), so the bytes can't tell.
                // A copy adds its children's futures before it ends, so a later size shows them.
                val count = futures.size
                return futures.all { it.isDone } && futures.size == count
            } else if (operationType == Delete || operationType == Cut) {
                return !nodes.any { it.exists() }
            }
            return false
        }
    val isInconsistent: Boolean
        get() = !isFutureDone && !isOperationComplete || processedBytes > totalSize
    /** 0 shows the progress dialog, 1 the notification */
    private val displayMode: Int
        get() {
            // Mode 1 needs a dialog that was created and is now hidden; if the user cancelled the
            // notification, mode falls back to 0, which updates the hidden dialog instead of
            // posting again.
            if (progressDialog != null && !progressDialog!!.isShowing &&
                    // notification has not been canceled by user
                    (notification == null || !notification!!.isCancelled)) {
                return 1
            }
            return 0
        }
    val typeName: String
        get() = when (operationType) {
            Copy -> "copy"
            Cut -> "cut"
            Delete -> "delete"
            else -> throw IllegalStateException("Unknown type")
        }

    init {
        // Notification channels exist from Android O on; posting a channel with the same id again
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("FileOperation",
                    "File Operations", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Notifies about file operations like copying, cutting or deleting"
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun startOperation() {
        nodes.forEach { node ->
            if (destination != null && (destination!!.path + "/").startsWith(node.path + "/")) {
                ToastUtils.showToast(context, "Can't $typeName a file inside itself")
                return
            }
        }
        // A plain thread, since execute blocks on the size future and in the polling loop.
        Thread { execute() }.start()
    }

    fun cancel() {
        canceled = true
    }

    private fun execute() {
        check(operationType != 0) { "An operation type must be set before I am started" }
        // Paired with the release call at the end of this method.
        appContext.retain()
        if (operationType != Delete) {
            // Compute total byte count
            operationFuture = AppContext.submit { computeTotalSize() }
        }

        if (operationType == Cut) {
            // A move removes the sources, so the total must be summed before any node is
            // processed.
            operationFuture!!.get()
        }

        try {
            nodes.forEach { node: PathNode ->
                processNode(node, File(destination, node.name))
            }
        } catch (e: CanceledException) {
        }

        // Wait for the operation to complete, refreshing the progress twice a second
        val lock = Object()
        // The lock is local and never notified, so wait(500) only pauses the loop between progress
        // refreshes.
        while (!isOperationComplete) {
            synchronized(lock) { lock.wait(500) }
            updateProgress()
        }

        AppContext.post { finishedListener?.onFileOperationFinished() }

        // Stop the size computation if it is still running
        if (operationFuture != null && !operationFuture!!.isDone) {
            operationFuture!!.cancel(true)
        }
        appContext.release()
    }

    /**
     * On cancel the sum stops early and the partial total stays in totalSize.
     */
    private fun computeTotalSize() {
        nodes.forEach { node: PathNode ->
            try {
                totalSize += computeSize(node)
            } catch (e: CanceledException) {
                return
            }
        }
    }

    /**
     * Sums recursively; e.g. a directory holding files of 100 bytes and of unknown size (-1) gives
     * 100.
     */
    private fun computeSize(node: PathNode): Long {
        if (canceled) throw CanceledException()
        var size: Long = 0
        if (node.isDirectory) {
            for (child in node.children) {
                size += computeSize(child)
            }
        } else {
            val nodeSize = node.size
            // -1 means the size is unknown
            if (nodeSize != -1L) size += nodeSize
        }
        return size
    }

    /**
     * Async tasks are added to futures, so isOperationComplete waits for them; the inline form
     * lets moveNode finish all children before it checks whether the directory is empty.
     */
    private fun processNode(node: PathNode, file: File, async: Boolean = true) {
        val process: () -> Unit = process@{
            if (canceled) throw CanceledException()
            currentNode = node
            if (operationType == Delete) {
                try {
                    deleteNode(node)
                } catch (e: IOException) {
                    e.printStackTrace()
                    failed = true
                } catch (e: CanceledException) {
                }
                return@process
            }

            // A var, so a rename can replace the target with a free name.
            var file = file
            var result = FileManager.modeProceed
            if (file.exists()) {
                result = resolveConflict(node, file)
            }

            // Modes are bit flags tested in order skip, rename, proceed; counting a skipped node
            // keeps processedBytes heading for the total.
            if (result and FileManager.modeSkip != 0) {
                // Even if we skip a file we add it to the progress
                onProgress(node.size)
                return@process
            } else if (result and FileManager.modeRename != 0) {
                file = FileManager.findAvailableFile(file)
            } else if (result and FileManager.modeProceed == 0) {
                throw IllegalArgumentException("Invalid file conflict mode")
            } // else result is FileManager.modeProceed
            // Happens when the destination is the node's own parent, e.g. copying /a/x into /a
            // with proceed; writing would overwrite the source with itself.
            if (node.path == file.path) {
                // Skip past this node
                onProgress(node.size)
                return@process
            }

            try {
                when (operationType) {
                    Copy -> copyNode(node, file)
                    Cut -> moveNode(node, file)
                    else -> throw IllegalStateException("Unknown operation type")
                }
            } catch (e: IOException) {
                e.printStackTrace()
                failed = true
            } catch (e: CanceledException) {
            }
        }
        if (async) futures.add(AppContext.submit { process() }) else process()
    }

    @Throws(CanceledException::class, IOException::class)
    private fun copyNode(node: PathNode, file: File) {
        if (node.isDirectory) {
            // An existing directory is reused, so its contents merge with the incoming children.
            if (!file.exists() && !file.mkdir()) throw IOException("Couldn't create a directory at " + file.path)
            for (child in node.children) {
                processNode(child, File(file, child.name))
            }
        } else {
            val `in` = node.inputStream
                    ?: throw IOException("Couldn't open inputstream for $node")
            // FileOutputStream truncates an existing file, which is what proceed means for a file
            // conflict.
            val out = FileOutputStream(file)
            // finally closes both streams whether the copy ends normally, on an I/O error or on
            // cancel.
            try {
                copyStream(`in`, out)
            } finally {
                `in`.close()
                out.close()
            }
        }
    }

    @Throws(CanceledException::class, IOException::class)
    private fun copyStream(`in`: InputStream, out: OutputStream) {
        if (canceled) throw CanceledException()
        // Progress rises one chunk at a time; a 10000-byte file reports 4096, 4096 and 1808.
        val buff = ByteArray(4096)
        var bytesRead = `in`.read(buff)
        while (bytesRead != -1) {
            out.write(buff, 0, bytesRead)
            onProgress(bytesRead.toLong())
            // It may take a split second for cancel to go through
            if (canceled) throw CanceledException()
            bytesRead = `in`.read(buff)
        }
    }

    @Throws(CanceledException::class, IOException::class)
    private fun moveNode(node: PathNode, file: File) {
        if (node.isDirectory) {
            if (!file.exists() && !file.mkdir()) throw IOException("Couldn't create a directory at " + file.path)
            for (child in node.children) {
                // Run inline, so every child has been handled before hasChildren is checked.
                processNode(child, File(file, child.name), false)
            }

            // Remove the source directory once everything inside it has been moved
            if (!node.hasChildren()) {
                node.delete()
            }
        } else if (node !is FileNode || !node.renameTo(file)) {
            // Try to rename. If that fails:
            copyNode(node, file)
            node.delete()
        } else {
            // A rename moves no bytes through copyStream, so the whole file length is counted at
            // once.
            onProgress(file.length())
        }
    }

    @Throws(IOException::class)
    private fun deleteNode(node: PathNode) {
        if (!node.delete()) throw IOException("Couldn't delete " + node.path)
    }

    /**
     * Parallel copy tasks call this together, and += on a Long is not atomic.
     */
    @Synchronized
    override fun onProgress(bytes: Long) {
        processedBytes += bytes
    }

    private fun updateProgress() {
        // Dialogs, notifications and toasts are touched only on the UI thread, so all of this is
        // posted there.
        AppContext.post runOnUiThread@{
            if (isOperationComplete) {
                if (progressDialog != null) progressDialog!!.dismiss()
                if (notification != null) notification!!.cancelNotification()
                if (failed) {
                    // A destination with no usable space left is reported as full storage.
                    if (destination != null && destination!!.usableSpace == 0L) {
                        ToastUtils.showToast(context, "Failed: Storage is full")
                    } else {
                        ToastUtils.showToast(context, "Failed")
                    }
                    return@runOnUiThread
                } else if (canceled) {
                    ToastUtils.showToast(context, "Canceled")
                    return@runOnUiThread
                }
                ToastUtils.showToast(context, "Finished")
                return@runOnUiThread
            }

            // don't show any progress during the first half second
            if (System.nanoTime() - startTimeNanos < 500000000) return@runOnUiThread
            // Progress is not redrawn while a conflict dialog is open.
            if (conflictDialog != null && conflictDialog!!.isOpen) return@runOnUiThread

            when (displayMode) {
                0 -> {
                    if (progressDialog == null) {
                        progressDialog = FileOperationProgressDialog(this@FileOperation)
                        progressDialog!!.show()
                    } else progressDialog!!.updateDialog()
                }
                1 -> {
                    if (notification == null) notification = FileOperationNotif(this@FileOperation)
                    notification!!.showNotification()
                }
                else -> {
                    if (progressDialog != null) progressDialog!!.dismiss()
                    if (notification != null) notification!!.cancelNotification()
                }
            }
        }
    }

    // Conflicts of the parallel copies ask one at a time, each reading its own answer
    private val conflictLock = Object()

    @Throws(InterruptedException::class)
    override fun resolveConflict(src: PathNode, dest: File): Int = synchronized(conflictLock) {
        if (needsConflictPrompt(src, dest)) {
            synchronized(this) {
                // Reset so the wait loop below waits for a fresh answer rather than the previous
                // one.
                promptResult = 0
                // The dialog is built on the UI thread while this worker blocks below.
                AppContext.post {
                    conflictDialog = FileConflictDialog(appContext)
                    conflictDialog?.node = src
                    conflictDialog?.dest = dest
                    conflictDialog?.onUserPromptFinishedListener = this
                    conflictDialog?.open()
                }
                // Every answer is non-zero; wait again on a wakeup that brought none
                while (promptResult == 0) (this as Object).wait()
                // The answer replaces the last one; with "apply to all" it also answers later conflicts
                if (isBothDirectories(src, dest)) {
                    dirConflictMode = promptResult
                } else {
                    fileConflictMode = promptResult
                }
            }
        }
        // Returns the stored mode, whether answered just now or by an earlier "apply to all".
        if (isBothDirectories(src, dest)) dirConflictMode else fileConflictMode
    }

    /**
     * Directory-onto-directory conflicts keep their own mode; every other pairing, such as a file
     * onto a directory, uses the file mode.
     */
    private fun needsConflictPrompt(node: PathNode, file: File): Boolean {
        // Check directory "apply to all"
        if (isBothDirectories(node, file)) {
            if (dirConflictMode and FileConflictDialog.applyAllMask != 0) {
                return false
            }
        } else {
            // Check file "apply to all"
            if (fileConflictMode and FileConflictDialog.applyAllMask != 0) {
                return false
            }
        }
        return true
    }

    private fun isBothDirectories(node: PathNode, file: File): Boolean {
        return node.isDirectory && file.isDirectory
    }

    /**
     * Called by the dialog on the UI thread; notify wakes the worker blocked in resolveConflict's
     * wait loop.
     */
    override fun onPromptResult(result: Int) {
        promptResult = result
        synchronized(this) { (this as Object).notify() }
    }

    /**
     * Unwinds the recursion on cancel; the task lambda in processNode catches it, so a canceled
     * task ends quietly.
     */
    internal class CanceledException : Exception()
}

// Other forms callers use
private fun BigDecimal.intValue(): Int = toInt()

/**
 * Lets updateProgress read the dialog's isOpen() call as a property.
 */
private val FileConflictDialog.isOpen: Boolean
    get() = isOpen()
