package com.evretor.ide

import android.content.Context
import com.evretor.app.core.AppContext
import com.evretor.editor.code.CodeEditorWindow
import unnamed.Debugger
import java.io.Closeable
import java.io.File
import java.util.HashSet

public abstract class Project(appContext: AppContext) : Closeable {

	var appContext:AppContext
		private set
	// the open editors of this project's files
	private val editorWindows get() = appContext.findWindows(CodeEditorWindow::class.java).filter { it.project === this }
	private var breakpoints = HashSet<Breakpoint>();

	public open val debugger:Debugger? = null

	public abstract fun load()

	// builds and runs the project (the Run action of its editors)
	public open fun execute() {
		load()
	}

	public fun hasUnsavedChanges():Boolean {
		for (w in editorWindows) {
			if (w.isModified()) {
				return true
			}
		}
		return false
	}

	public fun getContext():Context {
		return appContext.getContext()
	}

	public fun addBreakpoint(b:Breakpoint) {
		breakpoints.add(b)
	}

	public fun removeBreakpoint(b:Breakpoint) {
		breakpoints.remove(b)
	}

	override fun close() {
	}

	init {
		this.appContext = appContext
	}

	public companion object {

		// Walks up from the given file to the first directory that contains "src"
		fun findProjectRoot(file:File?):File? {
			var f:File?=file
			while (f != null) {
				if (File(f, "src").exists()) {
					return f
				}
				f = f.parentFile
			}
			return null
		}
	}
}

private fun CodeEditorWindow.isModified(): Boolean = isModified
private fun AppContext.getContext(): Context = context
