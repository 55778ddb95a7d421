/*
 * Base for background analysis of one editor. The subclass's analyse runs on a single worker
 * thread that loops until closed, pausing between passes, and each text edit interrupts that pause
 * so the next pass starts sooner. Results reach registered listeners through publishProblems,
 * which drops them once a newer request, closing or detaching makes them stale. The attached flag
 * is true while the text listener is not registered. The constructor attaches, and attaching
 * starts the thread.
 */
package com.evretor.ide

import android.text.Editable
import com.evretor.app.core.AppContext
import com.evretor.editor.EditorView
import com.evretor.editor.code.CodeEditorWindow
import unnamed.DimensionUtils
import unnamed.ToastUtils
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

abstract class Analyser(editor: CodeEditorWindow) : EditorView.OnTextChangedListener, Closeable {

    val editor: CodeEditorWindow
    val editorView: EditorView
    private val appContext: AppContext
    /**
     * Copy-on-write lists let the worker replace problems and the posted callback iterate
     * listeners while other threads add to them, without ConcurrentModificationException.
     */
    private val problems = CopyOnWriteArrayList<Problem>()
    private val listeners = CopyOnWriteArrayList<OnProblemsFoundListener>()

    var isClosed = false
        private set
    private var attached = true
    private var started = false
    private val thread = Thread {
        while (!isClosed) {
            ToastUtils.logInfo(tag, "Analysing")
            try {
                val start = DimensionUtils.nowMillis()
                analyse()
                ToastUtils.logInfo(tag, "Analysing took " + (DimensionUtils.nowMillis() - start) + " ms")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Waits before the next pass; an interrupt wakes the thread early
            try {
                DimensionUtils.sleepMillis(1000)
                DimensionUtils.waitOn()
            } catch (e: InterruptedException) {
            }
        }
    }

    init {
        this.editor = editor
        this.appContext = editor.appContext
        this.editorView = editor.editorView
        attach()
    }

    fun requestAnalysis() {
        // Requests are ignored once closed, and while detached (attached is true).
        if (isClosed || attached) {
            return
        } else {
            if (started) {
                ToastUtils.logInfo(tag, "Starting thread")
                thread.interrupt()
            } else if (!started) {
                ToastUtils.logInfo(tag, "Interrupting thread")
                // Rechecked under the lock so thread.start runs once. A second start on the same
                // Thread throws IllegalThreadStateException, so a caller that loses the race
                // interrupts instead.
                synchronized(this) {
                    if (!started) {
                        thread.start()
                        started = true
                    } else {
                        thread.interrupt()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when already listening or closed; otherwise it registers for edits and requests
     * the first pass.
     */
    fun attach() {
        if (!attached) {
            return
        }
        if (isClosed) {
            return
        }
        editorView.addOnTextChangedListener(this)
        attached = false
        requestAnalysis()
    }

    fun detach() {
        editorView.removeOnTextChangedListener(this)
        attached = true
    }

    override fun close() {
        // The flag is set before the interrupt so the woken loop exits instead of running another
        // pass.
        isClosed = true
        detach()
        thread.interrupt()
    }

    protected abstract fun analyse()

    protected fun publishProblems(problems: List<Problem>) {
        // an interrupt asks for a new pass: the flag stays set, so the thread's loop runs it next
        if (Thread.currentThread().isInterrupted || isClosed || attached) {
            return
        }

        this.problems.clear()
        this.problems.addAll(problems)
        // Listeners receive the list passed in, not the stored copy.
        AppContext.post {
            for (listener: OnProblemsFoundListener in listeners) {
                listener.onProblemsFound(problems)
            }
        }
    }

    fun addOnProblemsFoundListener(listener: OnProblemsFoundListener) {
        listeners.add(listener)
    }

    override fun onTextChanged(text: Editable) {
        requestAnalysis()
    }

    interface OnProblemsFoundListener {
        public fun onProblemsFound(problems: Collection<Problem>)
    }

    public companion object {
        private val tag = Analyser::class.java.getSimpleName()
    }
}

