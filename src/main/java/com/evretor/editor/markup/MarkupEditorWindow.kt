/*
 * Shared base for the HTML and XML editors that adds markup indentation rules and typing help on
 * top of the code editor. init registers regex rules, some limited to CSS, JavaScript or PHP
 * ranges. onTextAdded reacts to single typed characters: '>' closes the tag just typed, the second
 * '-' of '<!--' closes the comment, and '/' after '<' finishes the closing tag. The browser
 * reference is detached from this editor while it serializes.
 */
package com.evretor.editor.markup

import android.net.Uri
import android.text.Editable
import android.text.Spanned

import com.evretor.app.util.Build
import com.evretor.browser.BrowserWindow
import com.evretor.editor.code.CodeEditorWindow

import unnamed.CharUtils
import unnamed.CssPatterns
import unnamed.HtmlPatterns
import unnamed.JavascriptPatterns
import unnamed.PhpPatterns
import unnamed.SourceTextUtils

@Build("com.evretor.ide", "com.evretor.ide.java", "com.evretor.editor", "com.evretor.editor.html", "com.evretor.ide.web")
abstract class MarkupEditorWindow(u: Uri) : CodeEditorWindow(u) {

	/**
	 * The property setter is renamed on the JVM because its default name and signature would clash
	 * with setBrowser below.
	 */
	@set:JvmName("browser_")
	var browser: BrowserWindow? = null

	fun setBrowser(browser: BrowserWindow?) {
		this.browser = browser
	}

	override fun init() {
		super.init()
		indentationType = "Spaces"
		// Void-element tags are registered as neutral, and '<' not followed by '/' is an
		// offsetter. Closing tags and '/>' are deoffsetters, and the CSS, JavaScript and PHP rules
		// count only inside their ranges.
		addNeutral("</?(?:${HtmlPatterns.voidElementRegex})(?:\\n|.)*?>".toRegex())
		addOffsetter("<(?!/)")
		addDeoffsetter("</.*?>")
		addDeoffsetter("/>")
		addOffsetter("\\{".toRegex(), CssPatterns.styleTagRange)
		addDeoffsetter("\\}".toRegex(), CssPatterns.styleTagRange)
		addOffsetters(JavascriptPatterns.offsetters, JavascriptPatterns.scriptRange)
		addDeoffsetters(JavascriptPatterns.deoffsetters, JavascriptPatterns.scriptRange)
		addOffsetters(PhpPatterns.offsetters, PhpPatterns.scriptRange)
		addDeoffsetters(PhpPatterns.deoffsetters, PhpPatterns.scriptRange)
		disableInheritedIndentation(true)
	}

	override fun onTextAdded(text: Editable, start: Int, addedText: Spanned) {
		super.onTextAdded(text, start, addedText)
		val str = addedText.toString()
		when (str) {
			">" -> autoCloseTag(start, text)
			"-" -> completeComment(start, text)
			// "</" closes the nearest tag that is still open
			"/" -> if (start > 0 && text[start - 1] == '<') {
				// The scan starts at start - 2 to skip the '<' just typed. For example, with
				// '<ul><li>' before '</' it returns 'li', and 'li>' is inserted after the slash
				// unless that text is already there.
				findUnclosedTag(start - 2, text)?.removePrefix("<")?.removeSuffix(">")?.apply {
					if (!SourceTextUtils.startsWithAt(text, start + str.length, this))
						text.insert(start + str.length, "$this>")
				}
			}
		}
	}

	private fun autoCloseTag(start: Int, text: Editable) {
		// A balance of 0 means every tag already has its partner, so nothing is added. For
		// example, typing '>' in '<p</p>' gives '<p></p>'.
		if (balance() == 0)
			return
		var elementEnd = start
		var hasNewline = false
		var i = start - 1
		var j = -1
		// On the way back to the '<', each space, tab or newline moves elementEnd left, so in '<a
		// href=x>' the name is 'a'. Reaching '>' first means no tag is being closed, and finding
		// no '<' makes subSequence throw into the catch.
		while (i >= 0) {
			when (text[i]) {
				'\n' -> {
					elementEnd = i
					hasNewline = true
				}
				'\t' -> elementEnd = i
				' ' -> elementEnd = i
				'<' -> {
					j = i + 1
					break
				}
				'>' -> return
			}
			i--
		}
		try {
			val elementName = text.subSequence(j, elementEnd)
			// a void, closing or self-closing ("<br/>") tag needs no closing tag
			if (elementName.matches(HtmlPatterns.voidElementRegex) || elementName.startsWith("/") || text[start - 1] == '/')
				return
			if (elementName.startsWith("?"))
				return
			val cursorPos = start + 1
			text.insert(cursorPos, "</$elementName>")
			cursor = cursorPos
			// For a tag typed across lines, two newlines inserted at the same spot push the
			// closing tag two lines down.
			if (hasNewline) {
				text.insert(cursorPos, "\n")
				text.insert(cursorPos, "\n")
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun completeComment(start: Int, text: Editable) {
		try {
			// Fires on the second dash of '<!--'. Too few preceding characters throw and are
			// caught.
			if (text[start - 1] == '-' && text[start - 2] == '!' && text[start - 3] == '<')
				insert("-->")
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	// Returns the name of the nearest unclosed tag at or before pos, or null
	private fun findUnclosedTag(pos: Int, text: CharSequence): String? {
		// level starts at -1 so the first opening tag without a partner reaches 0. Reading
		// '<div><p></p>' backward, '</p>' gives -2, '<p>' gives -1 and '<div>' gives 0, so 'div'
		// is returned.
		var level = -1
		var i = pos
		while (i >= 0) {
			try {
				if (text[i] == '<') {
					var j = SourceTextUtils.indexOfChar('>', i, text)
					if (j == -1)
						return null
					j += 1
					val el = text.subSequence(i, j)
					level += el.run {
						when {
							startsWith("</") -> -1
							endsWith("/>") -> 0
							tagName().matches(HtmlPatterns.voidElementRegex) -> 0
							else -> 1
						}
					}
					if (level == 0) {
						return el.tagName().toString()
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
				break
			}
			i--
		}
		return null
	}

	// Tag name of a tag's text, "!--" for comments
	private fun CharSequence.tagName(): CharSequence {
		val i = SourceTextUtils.indexOfRegex("\\s".toRegex(), text = this)
		// Without whitespace, the last character ('>') is dropped, so '<p>' gives 'p'.
		val str = subSequence(1, if (i == -1) length - 1 else i)
		return if (str.startsWith("!--")) "!--" else str
	}

	// Closing tags minus opening tags over the whole text; -1 if the scan fails
	private fun balance(): Int {
		var result = -1
		try {
			val text = text
			var tagStart = -1
			var elementName: String? = null
			var insideComment = false
			val inTag = { tagStart != -1 && !insideComment }
			var level = 0
			var ignore = false
			var i = 0
			// Quoted strings and comments are skipped. Closing tags add one, while opening tags
			// that are not void or self-closing subtract one. After an opening script or style
			// tag, nothing counts until a closing script or style tag.
			while (i < text.length) {
				val c = text[i]
				if (!insideComment && c == '<') {
					insideComment = text[i + 1] == '!' && text[i + 2] == '-' && text[i + 3] == '-'
					if (!insideComment) {
						tagStart = i
						elementName = null
					}
				} else if (!insideComment && CharUtils.isNameEnd(c) && inTag() && elementName == null) {
					elementName = text.subSequence(tagStart + 1, i).toString()
				} else if (!insideComment && c == '"') {
					i = SourceTextUtils.findStringEnd(i, text)
				} else if (insideComment && c == '>' && text[i - 1] == '-' && text[i - 2] == '-') {
					insideComment = false
					tagStart = -1
				} else if (!insideComment && c == '>') {
					if (elementName == null)
						elementName = text.subSequence(tagStart + 1, i).toString().removePrefix("/")
					if (text[tagStart + 1] == '/') {
						if (ignore) {
							if (elementName == "script" || elementName == "style") {
								level++
								ignore = false
							}
						} else level++
					} else if (text[i - 1] != '/') {
						// Tags inside script and style blocks are not counted
						if (!elementName.matches(HtmlPatterns.voidElementRegex) && !ignore) {
							level--
							if (elementName == "script" || elementName == "style")
								ignore = true
						}
					}
					tagStart = -1
					elementName = null
				}
				i++
			}
			result = level
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return result
	}

	override fun enclose(index: Int) {
		// Single quotes skip the base enclose handling.
		if (text[index] != '\'')
			super.enclose(index)
	}

	override fun onSerialize() {
		// The browser's editor link is cleared only while an initialized browser serializes, and
		// is then set back.
		browser?.apply {
			if (isInitialized) {
				editor = null
				onSerialize()
				editor = this@MarkupEditorWindow
			}
		}
		super.onSerialize()
	}

	override fun onDeserialize() {
		super.onDeserialize()
		browser?.apply {
			editor = null
			onDeserialize()
			editor = this@MarkupEditorWindow
		}
	}

	companion object {
		private const val serialVersionUID = 4L
	}
}
