/*
 * A terminal session as its views see it: the session's output goes to one listener on the main
 * thread (what came before the listener is kept for it), text is written to the session, and the
 * end of its process is reported to the OnProcessExitListener. TerminalSession runs the process.
 */
package com.evretor.terminal

import com.evretor.app.core.AppContext

abstract class TermSession {

    private var processExitListener: OnProcessExitListener? = null

    private var outputListener: ((String) -> Unit)? = null

    private val pendingOutput = StringBuilder()

    fun setProcessExitListener(listener: OnProcessExitListener?) {
        processExitListener = listener
    }

    fun setOutputListener(listener: ((String) -> Unit)?) {
        outputListener = listener
        if (listener != null && pendingOutput.isNotEmpty()) {
            val text = pendingOutput.toString()
            pendingOutput.setLength(0)
            listener(text)
        }
    }

    /** Called from any thread; the output reaches the listener on the main thread. */
    protected fun onOutput(text: String) {
        AppContext.post {
            val listener = outputListener
            if (listener != null) listener(text) else pendingOutput.append(text)
        }
    }

    /** Called from any thread when the process has ended. */
    protected fun onProcessExit() {
        AppContext.post {
            processExitListener?.onProcessExit()
        }
    }

    /** Writes the text to the session's input; "\r" ends a line. */
    abstract fun write(data: String)

    /** Ends the session; its listeners hear nothing more. */
    open fun finish() {
        processExitListener = null
        outputListener = null
    }

    interface OnProcessExitListener {
        fun onProcessExit()
    }
}
