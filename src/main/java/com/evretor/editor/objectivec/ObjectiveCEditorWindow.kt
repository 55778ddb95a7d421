/*
 * Sets up an Objective-C editor window on top of the C editor window. It gives the base class the
 * matchers for quotes, block comments, and block opening and closing. Its annotated setting
 * methods paint keywords, compiler directives, quotes and comments in the colour they are given.
 * Indentation width and the tabs-or-spaces choice go straight to the base class setters.
 */
package com.evretor.editor.objectivec

import android.net.Uri
import com.evretor.editor.c.CEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import unnamed.IndentationPatterns
import unnamed.Offsetter
import unnamed.SyntaxPatterns

@com.evretor.app.util.Build(value = ["com.evretor.ide","com.evretor.editor"])
class ObjectiveCEditorWindow(uri:Uri):CEditorWindow(uri) {
	companion object {

        private const val serialVersionUID =0L

		// Compiler directives such as @interface or @property(...)
		private var directivePattern=
		"@[^\\s\\(]*(\\(.*\\))?(\\s|\\Z)"

        // The C keywords extended by the Objective-C ones
        private val keywordPattern=
		"("+macroPattern+
		"|(" +
		"Bool|Class|bycopy|byref|" +
		"id|IMP|in|inout|" +
		"nil|NO|NULL|" +
		"oneway|out|" +
		"Protocol|SEL|self|super|" +
		"YES|" +
		"atomic|nonatomic|retain|" +
		"__Bool|" +
		"__Complex|__Imaginery" +
		"))"

	}
	override fun getQuotes(): MutableList<Offsetter> {
		return mutableListOf<Offsetter>(SyntaxPatterns.singleQuotes(),SyntaxPatterns.doubleQuotes())
	}

	override fun getComments(): MutableList<Offsetter> {
			return mutableListOf<Offsetter>(SyntaxPatterns.multiLineCommentStart(),SyntaxPatterns.multiLineCommentEnd())
	}

	override fun getOffsetters(): MutableList<Offsetter> {
		return IndentationPatterns.blockOpeners()
	}

	override fun getDeoffsetters(): MutableList<Offsetter> {
		return IndentationPatterns.blockClosers()
	}

	@Setting(path="Editor.Objective-C.Highlighting",type=SettingType.COLOR,minimum=0xff000080.toInt())
	override fun Keywords(color:Int){
		// The \b on both sides wraps the whole alternation, so a keyword counts only as a whole
		// word: in "identity" the branch "id" fails the closing \b, no other branch fits, and
		// nothing is painted.
		editorView.highlight("\\b" + keywordPattern+"\\b",color,true)
	}

	@Setting(path="Editor.Objective-C.Highlighting",type=SettingType.COLOR,minimum=0xff800080.toInt())
	fun Directives(color:Int){
		// The directive pattern takes '@', then characters that are neither whitespace nor '(',
		// then an optional parenthesised part, then whitespace or the end of input. For
		// "@property(nonatomic) int x" the match is "@property(nonatomic) ".
		editorView.highlight(directivePattern,color,true)
	}

	@Setting(path="Editor.Objective-C.Highlighting",type=SettingType.COLOR,minimum=0xff008000.toInt())
	override fun Quotes(color:Int){
		editorView.highlight(SyntaxPatterns.singleQuotes(),color,true)
		editorView.highlight(SyntaxPatterns.doubleQuotes(),color,true)
	}

	@Setting(path="Editor.Objective-C.Highlighting",type=SettingType.COLOR,minimum=0xff888888.toInt())
	override fun Comments(color:Int){
		editorView.highlight(SyntaxPatterns.multiLineCommentStart(),color)
		editorView.highlight(SyntaxPatterns.multiLineCommentEnd(),color,false,false,true)
	}
	
	@Setting(path="Editor.Objective-C",minimum=4)
    override fun Indentation(width:Int){
		super.setIndentation(width)
	}

    @Setting(path="Editor.Objective-C",defaultValue="Spaces")
	@PossibleValues(stringValues=["Tabs","Spaces"])
    override fun IndentationType(option:String){
		super.setIndentationType(option)
	}
}
