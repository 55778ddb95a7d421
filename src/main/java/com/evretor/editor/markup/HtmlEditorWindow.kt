/*
 * Turns the shared markup editor into an HTML editor. It attaches an HTML completion engine,
 * offers an action that previews the page in a browser window, and exposes setting handlers that
 * colour the text. Each colour handler passes its colour to editorView: highlight applies a
 * pattern to the whole text, and highlightInRange limits it to the inline CSS, JavaScript or PHP
 * ranges. The preview reuses the browser field from the base class across calls.
 */
package com.evretor.editor.markup

import android.net.Uri

import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.browser.BrowserWindow
import com.evretor.lang.html.HtmlAutoCompletionEngine
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

import unnamed.CommonPatterns
import unnamed.CssPatterns
import unnamed.HtmlPatterns
import unnamed.JavascriptPatterns
import unnamed.PhpPatterns

@Build("com.evretor.ide", "com.evretor.editor", "com.evretor.editor.html", "com.evretor.ide.web")
class HtmlEditorWindow(u: Uri) : MarkupEditorWindow(u) {

	/**
	 * The base init registers the markup indentation rules first, and the completion engine is
	 * attached after that.
	 */
	override fun init() {
		super.init()
		engine = HtmlAutoCompletionEngine(this)
	}

	/**
	 * Puts a browser view of the document in place of this editor and returns true to report the
	 * action as handled.
	 */
	@UIAction(icon = 0x7f0700ad, style = 1, priority = 10)
	fun View(): Boolean {
		// The browser is built on first use and given this editor as its editor, so later calls
		// reuse the same window.
		if (browser == null) {
			browser = BrowserWindow()
			browser!!.init(appContext)
			browser!!.editor = this
		} else if (!browser!!.isRestored)
			browser!!.restore(appContext)
		windowManager.replaceWindow(this, browser!!)
		// Unsaved edits are previewed from the editor's text, with the file URI passed alongside,
		// and a leading '*' marks the title. The contains check keeps repeated previews from
		// stacking stars, so 'page' becomes '*page' only once.
		if (isModified) {
			if (!browser!!.title.contains('*'))
				browser!!.title = "*${browser!!.title}"
			browser!!.loadText(text.toString(), uri.toString())
		} else {
			// Saved documents load straight from the URI, and a star left by an earlier unsaved
			// preview is stripped.
			if (browser!!.title.contains('*'))
				browser!!.title = browser!!.title.removePrefix("*")
			browser!!.loadUri(uri)
		}
		return true
	}

	@Setting(path = "Editor.Html", hidden = true)
	fun AutoCompletionEnabled(enabled: Boolean) {
		// The setting is stored as enabled while the window keeps the inverted flag, so false here
		// sets autoCompletionDisabled to true.
		autoCompletionDisabled = !enabled
	}

	@Setting(path = "Editor.Html", minimum = 4)
	fun Indentation(tabSize: Int) {
		indentation = tabSize
	}

	/**
	 * Element, attribute, value and comment colours apply their HTML pattern to the whole text,
	 * whatever embedded language a match falls in.
	 */
	@Setting(path = "Editor.Html.Highlighting", type = SettingType.COLOR, minimum = 0xff000080.toInt())
	fun Elements(color: Int) {
		editorView.highlight(HtmlPatterns.tagNameRegex, color, true)
	}

	@Setting(path = "Editor.Html.Highlighting", type = SettingType.COLOR, minimum = 0xff0000ff.toInt())
	fun Attributes(color: Int) {
		editorView.highlight(HtmlPatterns.attributeNameRegex, color, true)
	}

	@Setting(path = "Editor.Html.Highlighting", type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun Values(color: Int) {
		editorView.highlight(HtmlPatterns.attributeValueRegex, color, true)
	}

	@Setting(path = "Editor.Html.Highlighting", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun Comments(color: Int) {
		// Comments set the named multiLine flag because an HTML comment can span lines.
		editorView.highlight(HtmlPatterns.commentRegex, color, multiLine = true)
	}

	@Setting(label = "Selector", path = "Editor.Html.Highlighting.Inline CSS", type = SettingType.COLOR, minimum = 0xff800000.toInt())
	fun CSSSelector(color: Int) {
		// The inline CSS handlers confine each pattern to CssPatterns.styleTagRange, so CSS
		// matches outside that range stay uncoloured.
		editorView.highlightInRange(CssPatterns.selectorPattern, CssPatterns.styleTagRange, color, true)
	}

	@Setting(label = "Property", path = "Editor.Html.Highlighting.Inline CSS", type = SettingType.COLOR, minimum = 0xff0000ff.toInt())
	fun CSSProperty(color: Int) {
		editorView.highlightInRange(CssPatterns.propertyPattern, CssPatterns.styleTagRange, color, true)
	}

	@Setting(label = "Value", path = "Editor.Html.Highlighting.Inline CSS", type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun CSSValue(color: Int) {
		editorView.highlightInRange(CssPatterns.valuePattern, CssPatterns.styleTagRange, color, true)
	}

	@Setting(label = "Comments", path = "Editor.Html.Highlighting.Inline CSS", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun CSSComments(color: Int) {
		editorView.highlightInRange(CommonPatterns.multiLineComments, CssPatterns.styleTagRange, color, multiLine = true)
	}

	@Setting(label = "Keywords", path = "Editor.Html.Highlighting.Inline Javascript", type = SettingType.COLOR, minimum = 0xff800000.toInt())
	fun JSKeywords(color: Int) {
		editorView.highlightInRange(JavascriptPatterns.keywords, JavascriptPatterns.scriptRange, color, true)
	}

	@Setting(label = "Single Quotes", path = "Editor.Html.Highlighting.Inline Javascript", type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun JSSingleQuotes(color: Int) {
		editorView.highlightInRange(CommonPatterns.singleQuotedStrings, JavascriptPatterns.scriptRange, color, true)
	}

	@Setting(label = "Double Quotes", path = "Editor.Html.Highlighting.Inline Javascript", type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun JSDoubleQuotes(color: Int) {
		editorView.highlightInRange(CommonPatterns.doubleQuotedStrings, JavascriptPatterns.scriptRange, color, true)
	}

	@Setting(label = "Single Line Comments", path = "Editor.Html.Highlighting.Inline Javascript", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun JSSingleLineComments(color: Int) {
		// Single-line comment rules leave the third argument at its default, unlike most handlers
		// here.
		editorView.highlightInRange(CommonPatterns.singleLineComments, JavascriptPatterns.scriptRange, color)
	}

	@Setting(label = "Multi Line Comments", path = "Editor.Html.Highlighting.Inline Javascript", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun JSMultiLineComments(color: Int) {
		editorView.highlightInRange(CommonPatterns.multiLineComments, JavascriptPatterns.scriptRange, color, multiLine = true)
	}

	@Setting(label = "Keywords", path = "Editor.Html.Highlighting.PHP", type = SettingType.COLOR, minimum = 0xff000080.toInt())
	fun PHPKeywords(color: Int) {
		// Besides keywords inside PHP ranges, the opening and closing patterns of the PHP range
		// are coloured across the whole text, so the block delimiters share the keyword colour.
		editorView.highlightInRange(PhpPatterns.keywords, PhpPatterns.scriptRange, color, true)
		editorView.highlight(PhpPatterns.scriptRange.opening, color, true)
		editorView.highlight(PhpPatterns.scriptRange.closing, color, true)
	}

	@Setting(label = "Variables", path = "Editor.Html.Highlighting.PHP", type = SettingType.COLOR, minimum = 0xff800000.toInt())
	fun PHPVariables(color: Int) {
		editorView.highlightInRange(PhpPatterns.variables, PhpPatterns.scriptRange, color, true)
	}

	@Setting(label = "Quotes", path = "Editor.Html.Highlighting.PHP", type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun PHPQuotes(color: Int) {
		// PHP strings take two patterns, PhpPatterns.quotes and the shared double-quoted pattern,
		// both limited to PHP ranges.
		editorView.highlightInRange(PhpPatterns.quotes, PhpPatterns.scriptRange, color, true)
		editorView.highlightInRange(CommonPatterns.doubleQuotedStrings, PhpPatterns.scriptRange, color, true)
	}

	@Setting(label = "Single Line Comments", path = "Editor.Html.Highlighting.PHP", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun PHPSingleLineComments(color: Int) {
		editorView.highlightInRange(CommonPatterns.singleLineComments, PhpPatterns.scriptRange, color)
	}

	@Setting(label = "Multi Line Comments", path = "Editor.Html.Highlighting.PHP", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun PHPMultiLineComments(color: Int) {
		editorView.highlightInRange(CommonPatterns.multiLineComments, PhpPatterns.scriptRange, color, multiLine = true)
	}

	@Setting(label = "Shell Style Comments", path = "Editor.Html.Highlighting.PHP", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun PHPShellStyleComments(color: Int) {
		editorView.highlightInRange(PhpPatterns.shellStyleComments, PhpPatterns.scriptRange, color)
	}

	companion object {
		/**
		 * Version stamp for Java serialization of this window class.
		 */
		private const val serialVersionUID = 3L
	}
}

// The property form this file reads
private val BrowserWindow.isRestored: Boolean
	get() = isRestored()
