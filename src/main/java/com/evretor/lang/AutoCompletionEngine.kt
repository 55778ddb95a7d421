/*
 * Drives the completion popup for one editor window. It listens to the editor's keys, selection
 * and text edits, fetches candidates on a background task through the subclass's fetchCompletions,
 * narrows them with filterCompletions and hands them to an AutoCompletionMenu on the UI thread.
 * Each autoComplete call cancels the previous task, and the new task waits for that one to finish
 * before it touches triggerPos or the menu. Choosing an item calls insertCompletion, which
 * replaces the text from triggerPos to the caret. Detaching the text listeners suspends new
 * requests, and close stops them for good.
 */
package com.evretor.lang

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.view.KeyEvent
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.editor.EditorView
import com.evretor.editor.EditorWindow
import java.io.Closeable
import java.util.concurrent.Future
import unnamed.ToastUtils

/**
 * Blocks the caller until the block has run and returns its result; autoComplete uses it where the
 * menu must be updated before the task goes on.
 */
private fun <T> AppContext.Companion.runOnUiThreadAndWait(runnable: () -> T): T = runBlocking(runnable)

private fun AppContext.Companion.runOnUiThread(runnable: () -> Unit) = post(runnable)

abstract class AutoCompletionEngine(val window: EditorWindow) : View.OnKeyListener, EditorView.OnSelectionChangedListener, EditorView.OnTextAddedListener, EditorView.OnTextChangedListener, EditorView.OnTextRemovedListener, AutoCompletionMenu.OnAutoCompletionSelectedListener, Closeable {

    protected val menu: AutoCompletionMenu
    private var suspended: Boolean = false
    private var closed: Boolean = false
    // Offset where the text being completed starts, or -1 when no completion is active;
    // insertCompletion replaces from here to the caret.
    var triggerPos: Int = 0
        private set
    // The last full list returned by fetchCompletions; it stays unfiltered and is narrowed again
    // by filterCompletions on every caret move.
    var completions: List<Completion>
        private set
    // Plain object used only as a span marker over text inserted by insertCompletion.
    val lock: Any
    val editorView: EditorView

    var selectionListener: AutoCompletionMenu.OnAutoCompletionSelectedListener? = null
    // Background task of the latest autoComplete call; a newer call or stopAutoCompletion cancels
    // it with interruption.
    private var pendingTask: Future<Unit>? = null
    val context: Context
        get() = appContext.context

    val appContext: AppContext
        get() = window.appContext

    val text: Editable
        get() = editorView.text
    val selectionStart: Int
        get() = Selection.getSelectionStart(text)

    // Empty hooks that subclasses override to react to edits while the text listeners are
    // attached.
    override fun onTextAdded(text: Editable, offset: Int, addedText: Spanned) {
    }

    override fun onTextChanged(text: Editable) {
    }

    override fun onTextRemoved(text: Editable, offset: Int, removedText: Spanned) {
    }

    // True while a fetch is still running, or while the popup is visible with at least one entry
    // left after filtering.
    val isCompleting: Boolean
        get() = if (pendingTask != null && !pendingTask!!.isDone()) {
            true
        } else menu.isShowing() && !filterCompletions(completions).isEmpty()

    init {

        // editorView must be set before the menu is built, because AutoCompletionMenu reads
        // engine.editorView in its own init.
        this.editorView = window.editorView
        this.editorView.addOnSelectionChangedListener(this)
        this.editorView.addOnKeyListener(this)

        this.menu = AutoCompletionMenu(this)
        this.menu.setOnAutoCompletionSelectedListener(this)

        this.triggerPos = -1
        this.completions = emptyList()

        this.lock = Any()

        attachListeners()
    }

    // Starts a fetch for a completion that begins at pos, or just closes the menu when pos is -1;
    // does nothing once closed or suspended.
    open fun autoComplete(pos: Int) {
        if (closed || suspended) {
            return
        }

        val previousTask = pendingTask
        if (previousTask != null) {
            previousTask.cancel(true)
        }
        // Thread.interrupted also clears the flag, so an interrupted caller gives up here without
        // leaving the flag set.
        if (Thread.interrupted()) return

        pendingTask = AppContext.submit {
            // Let the cancelled previous task finish before starting this one
            if (previousTask != null) ToastUtils.awaitQuietly(previousTask)
            triggerPos = pos
            var show = false
            if (pos != -1) {
                val completions = try {
                    fetchCompletions()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                if (completions != null) {
                    val filtered: List<Completion>
                    this@AutoCompletionEngine.completions = completions
                    filtered = filterCompletions(completions)
                    Log.i(AutoCompletionEngine.TAG, "Got " + completions.size + " completion(s)")
                    // cancel(true) from a newer call interrupts this worker; in that case the menu
                    // is dismissed instead of filled.
                    if (Thread.interrupted()) {
                        show = false
                    } else {
                        if (!filtered.isEmpty()) {
                            // The worker thread is captured so that the UI block can see whether
                            // it was cancelled while waiting for the UI thread.
                            val thread = Thread.currentThread()
                            AppContext.runOnUiThreadAndWait({
                                // Skips the update when pos no longer lies inside the text, for
                                // example after the text shrank during the fetch.
                                if (!thread.isInterrupted() && pos < text.length) {
                                    Log.i(AutoCompletionEngine.TAG, "Setting the completions on the menu")
                                    menu.setCompletions(filtered)
                                    show = true
                                }
                            })
                        }
                    }
                }
            }

            val fShow = show
            try {
                if (fShow) {
                    // Showing is posted without waiting, while dismissing waits so the menu is
                    // closed before the task ends.
                    AppContext.runOnUiThread { menu.showAt(pos) }
                } else {
                    AppContext.runOnUiThreadAndWait { menu.dismiss() }
                }
            } catch (ignore: InterruptedException) {
            }
        }
    }

    abstract fun fetchCompletions(): List<Completion>

    abstract fun filterCompletions(comps: List<Completion>): List<Completion>

    // Stops only when pos matches the current trigger: with triggerPos 12, stopAutoCompletion(8)
    // returns without doing anything, so a stop meant for an older trigger is ignored.
    fun stopAutoCompletion(pos: Int = this.triggerPos) {
        if (triggerPos != pos) {
            return
        }
        if (pendingTask != null) pendingTask!!.cancel(true)
        menu.dismiss()
        triggerPos = -1
    }

    // Ignored unless a completion is active and visible. With triggerPos 10, moving the caret to 9
    // ends the completion; moving it to 14 re-filters the stored list and updates or hides the
    // menu.
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        if (triggerPos == -1 || !menu.isShowing()) {
            return
        }

        if (selStart < triggerPos) {
            stopAutoCompletion()
        } else {
            val filtered = filterCompletions(completions)
            if (!filtered.isEmpty()) {
                if (menu.isShowing()) {
                    menu.setCompletions(filtered)
                } else {
                    menu.showAt(triggerPos)
                    menu.setCompletions(filtered)
                }
            } else {
                menu.dismiss()
            }
        }
    }

    // Consumes a key only when the menu is visible and handleKeyEvent accepts it, so that arrows,
    // Enter and Ctrl+Q reach the list instead of the text.
    final override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return if (menu.isShowing()) {
            menu.handleKeyEvent(event)
        } else false
    }

    // Inserts the text first, so the outside listener sees the edited text.
    final override fun onAutoCompletionSelected(comp: Completion) {
        insertCompletion(comp)

        selectionListener?.onAutoCompletionSelected(comp)
    }

    open fun canShowInfo(completion: Completion): Boolean {
        return completion.hasInfo()
    }

    // Passes the info text, when present, to ToastUtils.copyToClipboard.
    open fun showInfo(comp: Completion) {
        val info = comp.info
        if (info != null) {
            ToastUtils.copyToClipboard(context, info)
        }
    }

    // For "list.ad" with triggerPos 5 and the caret at 7, choosing "add" gives "list.add". The
    // exclusive-exclusive span does not grow when text is typed at either edge of the inserted
    // name.
    open fun insertCompletion(comp: Completion) {
        val builder = SpannableStringBuilder(comp.name)
        builder.setSpan(lock, 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val text = text
        text.replace(triggerPos, selectionStart, builder)
    }

    // Also clears suspended, so autoComplete runs again after a detachListeners call.
    fun attachListeners() {
        editorView.addOnTextAddedListener(this as EditorView.OnTextAddedListener)
        editorView.addOnTextRemovedListener(this as EditorView.OnTextRemovedListener)
        editorView.addOnTextChangedListener(this as EditorView.OnTextChangedListener)

        suspended = false
    }

    // Only the text listeners are removed; the selection and key listeners added in init stay
    // registered while autoComplete is suspended.
    fun detachListeners() {
        editorView.removeOnTextAddedListener(this as EditorView.OnTextAddedListener)
        editorView.removeOnTextRemovedListener(this as EditorView.OnTextRemovedListener)
        editorView.removeOnTextChangedListener(this as EditorView.OnTextChangedListener)

        suspended = true
    }

    // closed is never reset, so every later autoComplete call returns at once.
    override fun close() {
        if (pendingTask != null) pendingTask!!.cancel(true)
        closed = true
        detachListeners()
    }

    companion object {

        private val TAG = AutoCompletionEngine::class.java.simpleName
    }

}
