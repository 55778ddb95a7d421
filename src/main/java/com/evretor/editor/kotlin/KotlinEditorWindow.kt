/*
 * Configures the shared C-family editor window for Kotlin. Quotes cover character and string
 * literals, and comments include nested block comments. The offsetter list extends the common
 * C-family set with Kotlin's own offsetters. The settings methods forward the chosen colours and
 * indentation preferences to the editor view and the base class.
 */
package com.evretor.editor.kotlin

import android.net.Uri

import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

import unnamed.CFamilyDeoffsetters
import unnamed.CFamilyOffsetters
import unnamed.CommonOffsetters
import unnamed.KotlinSyntax
import unnamed.Offsetter

@Build(value = [
    "com.evretor.ide",
    "com.evretor.ide.java",
    "com.evretor.editor"
])
class KotlinEditorWindow(uri: Uri) : CFamilyEditorWindow(uri)
{
	override fun getQuotes(): List<Offsetter> = listOf(CommonOffsetters.singleQuotes(), CommonOffsetters.doubleQuotes())

	/**
	 * Kotlin allows block comments to nest, so the nested variant is used here and again in
	 * Comments().
	 */
	override fun getComments(): List<Offsetter> = listOf(CommonOffsetters.singleLineComments(), CommonOffsetters.nestedMultiLineComments())

    override fun getOffsetters(): List<Offsetter> {
        // A fresh list is built on each call, so the shared CFamilyOffsetters list is never
        // changed. The Kotlin primary and then secondary offsetters follow the C-family ones, in
        // that order.
        val list = mutableListOf<Offsetter>()
        list.addAll(CFamilyOffsetters)
        list += KotlinSyntax.Companion.primaryOffsetter()
        list += KotlinSyntax.Companion.secondaryOffsetter()
        return list
    }
    override fun getDeoffsetters(): List<Offsetter> = CFamilyDeoffsetters

	// region Settings

	@Setting(path = "Editor.Kotlin.Highlighting",
             type = SettingType.COLOR, minimum = 0xff000080.toInt())
	fun Keywords(color: Int)
	{
		editorView.highlight(KotlinSyntax.Companion.keywords(), color, true)
	}

	@Setting(path = "Editor.Kotlin.Highlighting",
             type = SettingType.COLOR, minimum = 0xff008000.toInt())
	fun Quotes(color: Int)
	{
		editorView.highlight(CommonOffsetters.singleQuotes(), color, true)
		editorView.highlight(CommonOffsetters.doubleQuotes(), color, true)
	}

	@Setting(path = "Editor.Kotlin.Highlighting",
             type = SettingType.COLOR, minimum = 0xff888888.toInt())
	fun Comments(color: Int)
	{
		editorView.highlight(CommonOffsetters.singleLineComments(), color)
		editorView.highlight(CommonOffsetters.nestedMultiLineComments(), color, multiLine = true)
	}

	@Setting(path = "Editor.Kotlin", minimum = 4)
	fun Indentation(size: Int)
	{
		setIndentation(size)
	}

	/**
	 * Offers only Tabs or Spaces, with Spaces as the default.
	 */
	@Setting(path = "Editor.Kotlin", defaultValue = "Spaces")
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
