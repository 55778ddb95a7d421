package com.evretor.editor.swift

import android.net.Uri
import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import unnamed.CFamilyRules
import unnamed.IndentRules
import unnamed.Offsetter

/**
 * A class holding the Swift highlighting and indentation settings.
 */
@Build(value = ["com.evretor.ide", "com.evretor.editor"])
class SwiftEditorWindow(uri: Uri) : CFamilyEditorWindow(uri) {
    /**
     * Get a list of the quotation marks used in this language.
     *
     * @return The list of Offsetters.
     */
    override fun getQuotes(): List<Offsetter> =
        listOf(CFamilyRules.doubleQuote(), CFamilyRules.singleQuote())

    /**
     * Get a list of the comment symbols used in this language.
     *
     * @return The list of Offsetters.
     */
    override fun getComments(): List<Offsetter> =
        listOf(CFamilyRules.blockCommentStart(), CFamilyRules.lineComment())

    /**
     * Get a list of all Offsetters in the file.
     *
     * @return The list of Offsetters.
     */
    override fun getOffsetters(): List<Offsetter> =
        IndentRules.offsetters()

    /**
     * Get a list of all De-Offsetters in the file.
     *
     * @return The list of De-Offsetters.
     */
    override fun getDeoffsetters(): List<Offsetter> =
        IndentRules.deoffsetters()

    /**
     * Highlight the built-in keywords related to this language.
     *
     * @param color The color to highlight the words with.
     */
    @Setting(path = "Editor.Swift.Highlighting", type = SettingType.COLOR, minimum = -16777055)
    fun Keywords(color: Int) {
        editorView.highlight("\\b" + Companion.keywords + "\\b", color)
    }

    /**
     * Highlight the quotation marks used to make strings in this language.
     *
     * @param color The color to highlight the words with.
     */
    @Setting(path = "Editor.Swift.Highlighting", type = SettingType.COLOR, minimum = -65281)
    fun Quotes(color: Int) {
        editorView.highlight(CFamilyRules.doubleQuote(), color)
        editorView.highlight(CFamilyRules.singleQuote(), color)
    }

    /**
     * Highlight the comment symbols used in this language.
     *
     * @param color The color to highlight the words with.
     */
    @Setting(path = "Editor.Swift.Highlighting", type = SettingType.COLOR, minimum = -65281)
    fun Comments(color: Int) {
        editorView.highlight(CFamilyRules.blockCommentStart(), color)
        editorView.highlight(CFamilyRules.blockCommentEnd(), color, false, false, true)
    }

    /**
     * Set the visual size of the tab-size space.
     *
     * @param value the number of spaces in the tab.
     */
    @Setting(path = "Editor.Swift", minimum = 4)
    fun Indentation(value: Int) {
        setIndentation(value)
    }

    /**
     * Choose whether to use tabs or spaces for formatting source-code.
     *
     * @param type Tab or Space.
     */
    @Setting(path = "Editor.Swift", defaultValue = "Spaces")
    @PossibleValues(stringValues = ["Tabs", "Spaces"])
    fun IndentationType(type: String) {
        setIndentationType(type)
    }

    companion object {
        /**
         * The keywords of the language, as a regex alternation.
         */
        private var keywords = "(class|deinit|enum|extension|func|import|init|let|protocol|static|struct|subscript|typealias|var|break|case|continue|default|do|else|fallthrough|if|in|for|return|switch|where|while|as|dynamicType|is|new|super|self|__COLUMN__|__FILE__|__FUNCTION__|__LINE__|precedence|associativity|didSet|willSet|infix|inout|mutating|nonmutating|none|operator|left|right|override|postfix|prefix|unowned|set|get)"

        /**
         * A UID for serializing.
         */
        private val serialVersionUID = 0L
    }
}
