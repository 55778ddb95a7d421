/*
 * Sets up C editing on top of the shared C-family editor. Quote, comment and brace-indent patterns
 * come from SyntaxPatterns and OffsetterPatterns. Each setting method passes a color to the editor
 * view or stores an indentation value in an inherited field. Apart from Macros, the setting
 * methods are open, so a subclass can replace them.
 */
package com.evretor.editor.c

import android.net.Uri
import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import unnamed.OffsetterPatterns
import unnamed.SyntaxPatterns

@Build("com.evretor.ide", "com.evretor.editor", "com.evretor.editor.cpp")
open class CEditorWindow constructor(uri: Uri) : CFamilyEditorWindow(uri) {
    /**
     * Returns the same two quote patterns that Quotes colors, so the base class and the
     * highlighting agree.
     */
    override fun getQuotes() =
        listOf(
            SyntaxPatterns.getLongQuotes(),
            SyntaxPatterns.getShortQuotes(),
        )

    override fun getComments() =
        listOf(
            SyntaxPatterns.getSingleLineComments(),
            SyntaxPatterns.getMultiLineComments(),
        )

    override fun getOffsetters() = OffsetterPatterns.offsetters()

    override fun getDeoffsetters() = OffsetterPatterns.deoffsetters()

    @Setting(path = "Editor.C.Highlighting", type = SettingType.COLOR, minimum = -0xFFFF80)
    open fun Keywords(keywords: Int) {
        editorView.highlight("\\b${KEYWORDS}\\b", keywords, true)
    }

    @Setting(path = "Editor.C.Highlighting", type = SettingType.COLOR, minimum = -0xFF8000)
    open fun Quotes(quotes: Int) {
        editorView.highlightPattern(SyntaxPatterns.getLongQuotes(), quotes, true)
        editorView.highlightPattern(SyntaxPatterns.getShortQuotes(), quotes, true)
    }

    @Setting(path = "Editor.C.Highlighting", type = SettingType.COLOR, minimum = -0x777778)
    open fun Comments(color: Int) {
        editorView.highlightPattern(SyntaxPatterns.getSingleLineComments(), color)
        // Only the block-comment pattern gets multiLine = true, because it alone can span line
        // breaks.
        editorView.highlightPattern(SyntaxPatterns.getMultiLineComments(), color, multiLine = true)
    }

    @Setting(path = "Editor.C.Highlighting", type = SettingType.COLOR, minimum = -0xFF01)
    fun Macros(macro: Int) {
        editorView.highlight(MACROS_PATTERN, macro)
    }

    @Setting(path = "Editor.C", minimum = 4)
    open fun Indentation(length: Int) {
        indentation = length
    }

    @Setting(path = "Editor.C", defaultValue = "Spaces")
    @PossibleValues(stringValues = ["Tabs", "Spaces"])
    open fun IndentationType(type: String) {
        indentationType = type
    }

    companion object {
        private const val serialVersionUID = 0L
        /**
         * Lazily matches from # to the first newline, which it includes, or to the end of input.
         * For example, "#include <stdio.h>\n" is a single match.
         */
        private const val MACROS_PATTERN = "#.*?(\\n|\\z)"
        val macroPattern get() = MACROS_PATTERN
        /**
         * Keywords wraps this in \b boundaries, so int is colored in "int x" but not inside
         * "print".
         */
        val KEYWORDS = "(?:auto|break|case|char|const|continue|default|do|double|else|enum|extern|float|for|goto|if|int|long|register|return|short|signed|sizeof|static|struct|switch|typedef|union|unsigned|void|volatile|while|true|false)"
    }
}
