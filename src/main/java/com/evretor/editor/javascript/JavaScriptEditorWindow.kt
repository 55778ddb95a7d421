/*
 * Configures the shared C-family editor window for JavaScript. It supplies the quote, comment,
 * offsetter and deoffsetter lists, and it attaches a JavaScript analyser once base initialisation
 * has finished. The run action executes the file with rhino through the console service. The
 * settings methods forward the chosen colours and indentation preferences to the editor view and
 * the base class.
 */
package com.evretor.editor.javascript

import android.net.Uri

import com.evretor.app.util.Build
import com.evretor.console.Console
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

import unnamed.CFamilyDeoffsetters
import unnamed.CFamilyOffsetters
import unnamed.CommonOffsetters
import unnamed.JavaScriptAnalyser
import unnamed.JavaScriptSyntax
import unnamed.Offsetter

@Build(value = [
    "com.evretor.ide",
    "com.evretor.ide.web",
    "com.evretor.editor.html",
    "com.evretor.editor"
])
class JavaScriptEditorWindow(uri: Uri) : CFamilyEditorWindow(uri)
{
	/**
	 * Single quotes are treated as string delimiters, unlike the Kotlin window's character quotes;
	 * Quotes() highlights the same two offsetters.
	 */
	override fun getQuotes(): List<Offsetter> = listOf(CommonOffsetters.singleQuoteStrings(), CommonOffsetters.doubleQuotes())

	override fun getComments(): List<Offsetter> = listOf(CommonOffsetters.singleLineComments(), CommonOffsetters.multiLineComments())

	override fun getOffsetters(): List<Offsetter> = CFamilyOffsetters

	override fun getDeoffsetters(): List<Offsetter> = CFamilyDeoffsetters

	override fun init()
	{
        super.init()
			
		analyser = JavaScriptAnalyser(this)
	}

	// region UIActions

	override fun run(): Boolean
	{
		val c = appContext.getService(Console::class.java)
        // Runs rhino in the file's own directory; -opt -1 selects rhino's interpreter mode, and -f
        // names the script, passed here as the window's uri string. The method always returns
        // true.
        c.executeInDirectory(file!!.parentFile, "rhino", "-opt", "-1", "-f", uri.toString())
		return true
	}

	override fun isRunnable(): Boolean = true

	// endregion

	// region Settings

	@Setting(path = "Editor.Javascript.Highlighting",
             type = SettingType.COLOR, minimum = 0xff000080.toInt())
	fun Keywords(color: Int)
	{
		editorView.highlight(JavaScriptSyntax.Companion.keywords(), color, true)
	}

	@Setting(path = "Editor.Javascript.Highlighting",
             type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun Quotes(color: Int)
	{
		editorView.highlight(CommonOffsetters.singleQuoteStrings(), color, true)
		editorView.highlight(CommonOffsetters.doubleQuotes(), color, true)
	}

	@Setting(path = "Editor.Javascript.Highlighting",
             type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun Comments(color: Int)
	{
		editorView.highlight(CommonOffsetters.singleLineComments(), color)
		editorView.highlight(CommonOffsetters.multiLineComments(), color, multiLine = true)
	}

	@Setting(path = "Editor.Javascript", minimum = 4)
	fun Indentation(size: Int)
	{
		setIndentation(size)
	}

	@Setting(path = "Editor.Javascript",
             defaultValue = "Spaces")
	/**
	 * Only Tabs or Spaces are offered, with Spaces as the default, and the string is passed
	 * unchanged to setIndentationType.
	 */
	@PossibleValues(stringValues = ["Tabs", "Spaces"])
	fun IndentationType(type: String)
	{
		setIndentationType(type)
	}

	// endregion
	
	companion object
	{
		private const val serialVersionUID = 0L
	}
}
