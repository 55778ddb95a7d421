package com.evretor.editor.css

import android.net.Uri

import com.evretor.app.util.Build
import com.evretor.editor.code.CodeEditorWindow
import com.evretor.lang.css.CSSAutoCompletionEngine
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

import unnamed.CssPatterns
import unnamed.blockComment
import unnamed.closeBraceRegex
import unnamed.openBraceRegex
import unnamed.singleQuoteString
import unnamed.stringLiteral

@Build("com.evretor.ide", "com.evretor.editor", "com.evretor.editor.html", "com.evretor.ide.web")
class CSSEditorWindow(u: Uri) : CodeEditorWindow(u) {

	override fun init() {
		super.init()
		addNeutrals(listOf(blockComment, stringLiteral, singleQuoteString))
		addOffsetter(openBraceRegex)
		addDeoffsetter(closeBraceRegex)
		engine = CSSAutoCompletionEngine(this)
	}

	@Setting(path = "Editor.CSS", hidden = true)
	fun AutoCompletionEnabled(enabled: Boolean) {
		autoCompletionDisabled = !enabled
	}

	@Setting(path = "Editor.CSS", minimum = 4)
	fun Indentation(tabSize: Int) {
		indentation = tabSize
	}

	@Setting(path = "Editor.CSS.Highlighting", type = SettingType.COLOR, minimum = 0xff800000.toInt())
	fun Selectors(color: Int) {
		editorView.highlight(CssPatterns.selectorPattern, color, true, multiLine = true)
	}

	@Setting(path = "Editor.CSS.Highlighting", type = SettingType.COLOR, minimum = 0xff0000ff.toInt())
	fun Properties(color: Int) {
		editorView.highlight(CssPatterns.propertyPattern, color, true, multiLine = true)
	}

	@Setting(path = "Editor.CSS.Highlighting", type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun Values(color: Int) {
		editorView.highlight(CssPatterns.valuePattern, color, true)
	}

	@Setting(path = "Editor.CSS.Highlighting", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun Comments(color: Int) {
		editorView.highlight(blockComment, color, multiLine = true)
	}

	companion object {
		private const val serialVersionUID = 0L
	}
}
