/*
 * Configures a C-family editor for Groovy source. It supplies the base class with the shared
 * offsetter and deoffsetter patterns, the string-delimiter patterns and the comment patterns. Its
 * setting callbacks recolour groups of patterns or change indentation. Each highlighting callback
 * reads editorView when it runs, so the colour only applies if a view exists at that moment.
 */
package com.evretor.editor.groovy

import android.net.Uri
import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import unnamed.CFamilyPatterns
import unnamed.GroovyPatterns
import unnamed.OffsetterPatterns

@Build("com.evretor.ide", "com.evretor.ide.java", "com.evretor.editor")
class GroovyEditorWindow(uri: Uri): CFamilyEditorWindow(uri) {

    override fun getOffsetters() = OffsetterPatterns.offsetters()

    override fun getDeoffsetters() = OffsetterPatterns.deoffsetters()

    /**
     * Besides the C-family delimiters, Groovy's slashy and dollar-slashy forms count as quotes
     * here, using the same two patterns that the SlashyStrings setting colours.
     */
    override fun getQuotes() = listOf(
            CFamilyPatterns.groovyQuotes(),
            CFamilyPatterns.singleQuotes(),
            GroovyPatterns.slashyStrings(),
            GroovyPatterns.dollarSlashyStrings())

    override fun getComments() = listOf(
            CFamilyPatterns.lineComments(),
            CFamilyPatterns.blockComments())

    @Setting(path = "Editor.Groovy.Highlighting", type = SettingType.COLOR, minimum = 0xff000080.toInt())
    fun Keywords(color: Int) {
        // editorView can be null when a setting is applied. The safe call then skips the
        // highlighting instead of throwing.
        editorView?.apply {
            highlight(GroovyPatterns.keywords(), color, true)
        }
    }

    @Setting(path = "Editor.Groovy.Highlighting", type = SettingType.COLOR, minimum = 0xff008000.toInt())
    fun Quotes(color: Int) {
        editorView?.apply {
            // Each of the four quoting styles has its own pattern, and all four share the one
            // colour passed in.
            highlight(GroovyPatterns.singleQuotedStrings(), color, true)
            highlight(GroovyPatterns.tripleSingleQuotedStrings(), color, true)
            highlight(GroovyPatterns.doubleQuotedStrings(), color, true)
            highlight(GroovyPatterns.tripleDoubleQuotedStrings(), color, true)
        }
    }

    @Setting(path = "Editor.Groovy.Highlighting", type = SettingType.COLOR, minimum = 0xff008000.toInt())
    fun SlashyStrings(color: Int) {
        editorView?.apply {
            // This is kept separate from Quotes, so slashy and dollar-slashy strings can be given
            // a different colour from ordinary quoted strings.
            highlight(GroovyPatterns.slashyStrings(), color, true)
            highlight(GroovyPatterns.dollarSlashyStrings(), color, true)
        }
    }

    @Setting(path = "Editor.Groovy.Highlighting", type = SettingType.COLOR, minimum = 0xff888888.toInt())
    fun Comments(color: Int) {
        editorView?.apply {
            // These are the same two comment patterns returned by getComments, here given one
            // colour.
            highlight(CFamilyPatterns.lineComments(), color, true)
            highlight(CFamilyPatterns.blockComments(), color, true)
        }
    }

    @Setting(path = "Editor.Groovy", minimum = 4)
    fun Indentation(indentation: Int) {
        setIndentation(indentation)
    }

    /**
     * The value must be one of the two listed strings, with Spaces as the default. It is passed
     * unchanged to the base class.
     */
    @PossibleValues(stringValues = ["Tabs", "Spaces"])
    @Setting(path = "Editor.Groovy", defaultValue = "Spaces")
    fun IndentationType(type: String) {
        setIndentationType(type)
    }

    companion object {

        private const val serialVersionUID = 0L
    }
}
