/*
 * Adds code-editing behaviour to an indenting editor window: auto-closing of brackets and quotes,
 * problem markers in the symbol gutter, breakpoint toggling on long-clicked lines, and Run/Debug
 * actions. The analyser reports problems through onProblemsFound, which compares them with the
 * stored list, adds or removes gutter symbols and sets the window icon; init and onDeserialize
 * rebuild the icon, and init also rebuilds the symbols, from that stored list. Run checks for
 * unsaved changes and either opens a confirmation dialog, which continues in onConfirmed, or
 * executes the project, or falls back to run(). Subclasses supply run, debug and isRunnable.
 */
package com.evretor.editor.code

import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.LineNumbers
import com.evretor.editor.SymbolView
import com.evretor.editor.UndoManager
import com.evretor.editor.java.R
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.ide.Analyser
import com.evretor.ide.Breakpoint
import com.evretor.ide.Problem
import com.evretor.ide.Project
import com.evretor.lang.AutoCompletionEngine
import com.evretor.lang.AutoCompletionMenu
import com.evretor.lang.Completion
import kotlin.jvm.Transient
import unnamed.Debugger
import unnamed.ToastUtils

open class CodeEditorWindow(uri : Uri) : IndentingEditorWindow(uri), ConfirmationDialog.OnConfirmedListener, LineNumbers.OnLineLongClickListener, SymbolView.OnSymbolClickListener, Analyser.OnProblemsFoundListener, AutoCompletionMenu.OnAutoCompletionSelectedListener {
	override fun onAutoCompletionSelected(comp : Completion) {

	}

	/**
	 * Kotlin's Transient marks the backing field transient, so this and the other Transient fields
	 * are not serialized and hold their initial values on a restored window until assigned again.
	 */
	@Transient open var project : Project? = null

	@Transient protected open var engine : AutoCompletionEngine? = null

		set(value) {
			// Registers this window for completion selections; if completion was already disabled,
			// the new engine's listeners are detached at once so it stays silent.
			field = value
			value?.setSelectionListener(this)
			if (autoCompletionDisabled && value != null) value.detachListeners()
		}

	@Transient protected var analyser : Analyser? = null

		set(value) {
			// If checking is disabled the analyser is detached before the listener is added and
			// analysis is requested.
			field = value
			if (errorCheckingDisabled && value != null) value.detach()
			value?.addOnProblemsFoundListener(this)
			value?.requestAnalysis()
		}

	/**
	 * The JVM name keeps this generated setter from clashing with the
	 * setAutoCompletionDisabled(Boolean) method declared below.
	 */
	@set:JvmName("autoCompletionDisabled_")
	protected var autoCompletionDisabled = false
		set(value) {
			field = value
			if (value) engine?.detachListeners()
			else engine?.attachListeners()
		}
	@set:JvmName("errorCheckingDisabled_")
	protected var errorCheckingDisabled = false
		set(value) {
			field = value
			if (value) {
				analyser?.detach()
				icon = R.drawable.ic_edit_24dp
				// Each symbol is removed with the same icon and per-type colour it was added with,
				// so removeSymbol can match it.
				for (problem in problems) {
					val color = when (problem.type) {
						Problem.Type.ERROR -> Color.RED
						// Opaque ARGB warning colour; it must stay identical in every add and
						// remove call.
						Problem.Type.WARNING -> 0xffff8c00.toInt()
						Problem.Type.TODO -> Color.BLUE
					}
					symbolView.removeSymbol(
						R.drawable.ic_error_outline_24dp,
						color, problem
					)
				}
				problems.clear()
			} else {
				analyser?.attach()
			}
		}

	protected fun setAutoCompletionDisabled(disabled : Boolean) {
		autoCompletionDisabled = disabled
	}

	protected fun setErrorCheckingDisabled(disabled : Boolean) {
		errorCheckingDisabled = disabled
	}

	@Transient var debugger : Debugger? = null

	private var isRunnable = false

	/**
	 * Subclasses override this to report whether running is supported; init hides the Run action
	 * when it returns false.
	 */
	protected open fun isRunnable(): Boolean{
		return isRunnable
	}
	private var isDebuggable = false
	protected fun isDebuggable(): Boolean{
		return isDebuggable
	}

	/**
	 * Problems from the latest analyser report; onProblemsFound diffs the next report against this
	 * list.
	 */
	private val problems = ArrayList<Problem>()
	private val breakpoints = ArrayList<Breakpoint>()


	override fun init() {
		super.init()
		editorView.editor.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
		val lineNumbers = editorView.lineNumbers
		lineNumbers.setOnLineLongClickListener(this)
		lineNumbers.setOnSymbolClickListener(this)

		// Hides the Run and Debug actions when this window reports it cannot run or debug.
		AppContext.runOnFirstRun {
			if (!isRunnable()) actionBar.hideActionByLabelIfPresent("Run")
			if (!isDebuggable()) actionBar.hideActionByLabelIfPresent("Debug")
		}

		val hasError = problems.any { it.type == Problem.Type.ERROR }
		icon = (if (hasError) R.drawable.ic_error_outline_24dp else R.drawable.ic_edit_24dp)
		// Rebuilds a gutter symbol for every problem already held, so the gutter matches the
		// stored list.
		for (problem in problems) {
			val color = when (problem.type) {
				Problem.Type.ERROR -> Color.RED
				Problem.Type.WARNING -> 0xffff8c00.toInt()
				Problem.Type.TODO -> Color.BLUE
			}
			symbolView.addSymbol(
				R.drawable.ic_error_outline_24dp,
				color, problem, problem.line
			)
		}
	}

	override fun onDeserialize() {
		super.onDeserialize()
		val hasError = problems.any { it.type == Problem.Type.ERROR }
		icon = (if (hasError) R.drawable.ic_error_outline_24dp else R.drawable.ic_edit_24dp)
	}

	override fun onClose() {
		super.onClose()

		project?.close()
		engine?.close()
		analyser?.close()
	}

	override fun onDestroy() {
		super.onDestroy()

		project?.close()
		engine?.close()
		analyser?.close()
	}

	override fun onTextAdded(text : Editable, index : Int, addedText : Spanned) {
		super.onTextAdded(text, index, addedText)
		// Text reinserted by undo is not auto-closed, so undoing does not bring back extra closing
		// characters.
		if (UndoManager.isFromUndo(addedText)) return
		// Passes the index of the last inserted character, e.g. "(" typed at index 5 gives 5.
		enclose(index + addedText.length - 1)
	}

	/**
	 * Typing "(" after "f" puts ")" at index 2 and moves the cursor left, between the pair. A
	 * quote gets a closing quote unless the previous character is the same quote; other characters
	 * insert nothing.
	 */
	protected open fun enclose(index : Int) {
		val text = text
		var c = text[index]
		var declose = true
		if (c == '"' || c == '\'') {
			if (index == 0 || text[index - 1] != c) declose = false
		} else if (c == '[') {
			c = ']'
			declose = false
		} else if (c == '{') {
			c = '}'
			declose = false
		} else if (c == '(') {
			c = ')'
			declose = false
		}
		if (declose) c = 0.toChar()
		if (c != 0.toChar()) {
			text.insert(index + 1, c.toString())
			Selection.moveLeft(text, editorView.layout)
		}
	}

	override fun onProblemsFound(problems : Collection<Problem>) {
		val hasError = problems.any { it.type == Problem.Type.ERROR }
		icon = (if (hasError) R.drawable.ic_error_outline_24dp else R.drawable.ic_edit_24dp)
		// Example: stored {A, B} and reported {B, C} adds a symbol for C, removes A's, leaves B
		// alone and stores {B, C}; matching relies on Problem equality.
		val newProblems = ArrayList<Problem>()
		newProblems.addAll(problems)
		newProblems.removeAll(this.problems)
		for (problem in newProblems) {
			val color = when (problem.type) {
				Problem.Type.ERROR -> Color.RED
				Problem.Type.WARNING -> 0xffff8c00.toInt()
				Problem.Type.TODO -> Color.BLUE
			}
			symbolView.addSymbol(
				R.drawable.ic_error_outline_24dp,
				color, problem, problem.line
			)
		}
		val oldProblems = ArrayList<Problem>()
		oldProblems.addAll(this.problems)
		oldProblems.removeAll(problems)
		for (problem in oldProblems) {
			val color = when (problem.type) {
				Problem.Type.ERROR -> Color.RED
				Problem.Type.WARNING -> 0xffff8c00.toInt()
				Problem.Type.TODO -> Color.BLUE
			}
			symbolView.removeSymbol(
				R.drawable.ic_error_outline_24dp,
				color, problem
			)
		}
		this.problems.clear()
		this.problems.addAll(problems)
	}

	override fun onLineLongClick(line : Int) {
		//if debugger is not supported
		if(debugger == null) {
			return
		}
			val pr = project
			?: return
		val file = this.file ?: return
		val symbol = SymbolView.Symbol(
			R.drawable.ic_breakpoint_24dp,
			Color.BLUE
		)
		if (symbolView.containsSymbol(symbol, line)) {
			symbolView.removeSymbol(symbol, line)
			// A fresh Breakpoint for the same file and line is passed, so the project's removal
			// depends on Breakpoint equality.
			pr.removeBreakpoint(Breakpoint(file, line))
			return
		}

		val breakpoint = Breakpoint(file, line)
		pr.addBreakpoint(breakpoint)
		symbolView.addSymbol(symbol, line)
	}

	override fun onSymbolClick(view : SymbolView.SymbolImageView, line : Int) {
		// Only error-marker views respond; one long toast is shown per problem stored as symbol
		// data on that line.
		if (view.icon != R.drawable.ic_error_outline_24dp) return
		val problems = ArrayList<Problem>()
		for (symbol in view.symbols) problems.add(symbol.data as Problem)
		for (problem in problems) Toast.makeText(context, problem.message, Toast.LENGTH_LONG).show()
	}


	@UIAction(icon = 2131165343, style = 1)
	@Build("com.evretor.ide", "com.evretor.ide.java")
	fun Run() : Boolean {

		val dialog = ConfirmationDialog(
			appContext
		)
		dialog.setOnConfirmedListener(this)
		dialog.setPositiveButtonText("Yes")

		//if unsaved files in project
		if (project?.hasUnsavedChanges() == true) {
			//open dialog
			dialog.setMessage("Project contains unsaved files.\nAre you sure you want to Continue.")
			dialog.open()
			return true
		} else if (isModified) {
			dialog.setMessage("File not saved.\nAre you sure you want to continue.")
			dialog.open()
			return true
		}
		val pr = project
		// A project run is always counted as a success; without a project the result of run()
		// decides whether the failure toast appears.
		val success = if (pr != null) {
			pr.execute()
			true
		} else {
			run()
		}
		if (!success) {
			ToastUtils.showToast(context, "Couldn't run successfully")
		}
		return true
	}


	@UIAction(style = 1, priority = 1)
	@Build("com.evretor.ide", "com.evretor.ide.java")
	fun Debug() : Boolean {
		// The result of debug() is ignored; the action always reports itself handled.
		debug()

		return true
	}
	protected open fun debug() : Boolean {
		return false
	}
	override fun onConfirmed() {
		// After the "unsaved files" prompt a project runs as a whole, as Run does without the prompt
		val pr = project
		// Without a project this falls back to run() and shows the same failure toast as Run.
		if (pr != null) pr.execute()
		else
		if (!run()) ToastUtils.showToast(context, "Couldn't run successfully")
	}

	protected open fun run() : Boolean {
		return false
	}

	override fun onKey(view : View, keyCode : Int, event : KeyEvent) : Boolean {
		if (super.onKey(view, keyCode, event)) {
			return true
		}
		var handled = false
		val ctrl = event.isCtrlPressed
		if (event.action == KeyEvent.ACTION_DOWN) {
			// Ctrl+R on key-down triggers Run, only when the superclass did not consume the key.
			if (ctrl && keyCode == KeyEvent.KEYCODE_R) {
				Run()
				handled = true
			}
		}
		return handled
	}
	companion object {
		private const val serialVersionUID = 3L
	}
}

// The setter forms this file calls
private fun AutoCompletionEngine.setSelectionListener(listener: AutoCompletionMenu.OnAutoCompletionSelectedListener) {
	// Used by the engine property setter to register this window for completion selections.
	selectionListener = listener
}
