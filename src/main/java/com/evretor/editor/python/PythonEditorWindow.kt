/*
 * Sets up a Python editor window. After the base setup it registers indentation triggers and line
 * behaviour. Its annotated setting methods paint keywords, '#' comments and the three kinds of
 * string literal in a given colour, and indentation width and tabs-or-spaces are passed to the
 * base class setters.
 */
package com.evretor.editor.python

import android.net.Uri
import com.evretor.editor.code.CodeEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import unnamed.SyntaxPatterns

@com.evretor.app.util.Build(value=["com.evretor.ide","com.evretor.editor"])
class PythonEditorWindow(uri:Uri):CodeEditorWindow(uri) {
	
	

	companion object {

        private const val serialVersionUID =0L


        /**
         * Wrapped in \b on both sides when painted, so "input" is not coloured through "in", and
         * "format" is not coloured through "for".
         */
        private var keywordPattern=
		"(and|as|assert|" +
		"break|" +
		"class|continue|" +
		"def|del|" +
		"elif|else|except|" +
		"exec|" +
		"finally|for|from|" +
		"global|" +
		"if|import|in|is|" +
		"lambda|" +
		"not|" +
		"or|" +
		"pass|print|" +
		"raise|return|" +
		"try|" +
		"while|with|" +
		"yield|" +
		"True|" +
		"False|" +
		"None|" +
		"strings|" +
		"numbers|" +
		"floats|" +
		"lists|" +
		"dicts" +
		")"

		/**
		 * Matches '#' up to and including the next newline, or up to the end of the text. It does
		 * not check whether the '#' sits inside a string.
		 */
		private var singleLineCommentPattern=
		"#.*?(\\n|\\z)"

		// A '''-string up to its closing quotes, or to the end of the text when unclosed
		var TRIPLE_QUOTES=
		"(?<![^\\\\]\\\\)\'\'\'((?s).*?(?<![^\\\\]\\\\)\'\'\'|(.*\\z))"
			private set

	}
	override fun init(){
		// The base setup runs first, so the triggers below are added on top of it. Every ':'
		// counts as an opener, so "if x:" and a dict entry such as "a: 1" both match, while only
		// '}' is registered as a closer.
		super.init()
		addOffsetter(Regex("\\{"))
		addDeoffsetter(Regex("\\}"))
		addOffsetter(Regex(":"))
		disableLineSkipping(true)
		enableLineMatching(true)
	}
	
	@Setting(path="Editor.Python.Highlighting",type=SettingType.COLOR,minimum=0xff0000A1.toInt())
	fun Keywords(color:Int){
		editorView.highlight("\\b" + keywordPattern+"\\b",color)
	}

	@Setting(path="Editor.Python.Highlighting",type=SettingType.COLOR,minimum=0xff888888.toInt())
	fun SingleLineComments(color:Int){
		editorView.highlight(singleLineCommentPattern,color)
	}
	
	@Setting(path="Editor.Python.Highlighting",type=SettingType.COLOR,minimum=0xff008000.toInt())
	fun SingleQuotes(color:Int){
		editorView.highlight(SyntaxPatterns.escapedSingleQuotes(),color,true)
	}

	@Setting(path="Editor.Python.Highlighting",type=SettingType.COLOR,minimum=0xff008000.toInt())
	fun DoubleQuotes(color:Int){
		editorView.highlight(SyntaxPatterns.doubleQuotes(),color,true)
		
	}
	
	@Setting(path="Editor.Python.Highlighting",type=SettingType.COLOR,minimum=0xff008000.toInt())
	fun TripleQuotes(color:Int){
		editorView.highlight(TRIPLE_QUOTES,color,true)
	}

	fun MultiLineComments(color:Int){
	}
	
	@Setting(path="Editor.Python",minimum=4)
    fun Indentation(width:Int){
		super.setIndentation(width)
	}
	
    @Setting(path="Editor.Python",defaultValue="Spaces")
	@PossibleValues(stringValues=["Tabs","Spaces"])
    fun IndentationType(option:String){
		super.setIndentationType(option)
	}
}
