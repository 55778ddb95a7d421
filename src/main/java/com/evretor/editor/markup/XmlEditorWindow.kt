/*
 * Editor window for XML files that reuses the shared markup editing and adds only settings. Its
 * two indentation handlers write the same indentation field, so whichever is applied last takes
 * effect. Its four colour handlers apply the same HTML patterns over the whole text.
 */
package com.evretor.editor.markup

import android.net.Uri

import com.evretor.app.util.Build
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

import unnamed.HtmlPatterns

@Build("com.evretor.ide", "com.evretor.ide.java", "com.evretor.editor", "com.evretor.editor.html", "com.evretor.ide.web")
class XmlEditorWindow(u: Uri): MarkupEditorWindow(u) {

	@Setting(path = "Editor.Xml", minimum = 4)
	fun Indentation(tabSize: Int) {
		indentation = tabSize
	}

	@Setting(label = "Indentation", path = "Editor.Html/Xml", minimum = 4)
	fun HtmlXmlIndentation(tabSize: Int) {
		indentation = tabSize
	}

	@Setting(path = "Editor.Xml.Highlighting", type = SettingType.COLOR, minimum = 0xff000080.toInt())
	fun Elements(color: Int) {
		editorView.highlight(HtmlPatterns.tagNameRegex, color, true)
	}

	@Setting(path = "Editor.Xml.Highlighting", type = SettingType.COLOR, minimum = 0xff0000ff.toInt())
	fun Attributes(color: Int) {
		editorView.highlight(HtmlPatterns.attributeNameRegex, color, true)
	}

	@Setting(path = "Editor.Xml.Highlighting", type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun Values(color: Int) {
		editorView.highlight(HtmlPatterns.attributeValueRegex, color, true)
	}

	@Setting(path = "Editor.Xml.Highlighting", type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun Comments(color: Int) {
		editorView.highlight(HtmlPatterns.commentRegex, color, multiLine = true)
	}

	companion object {
		/**
		 * Version stamp for Java serialization of this window class.
		 */
		private const val serialVersionUID = 0L
	}
}
