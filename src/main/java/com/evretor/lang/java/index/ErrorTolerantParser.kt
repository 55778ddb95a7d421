/*
 * Parses Java source with JavaParser and, on failure, deletes the statement around the reported
 * error position and parses again, returning the compilation unit or null. The Editable given to
 * parseEditable is changed in place: besides the deletions, each repair masks literals and removes
 * comments across the whole text. The error position is read from the message of the first
 * problem's cause; a message without line and column makes fixSyntaxError throw, which
 * parseEditable turns into null.
 */
package com.evretor.lang.java.index

import android.annotation.TargetApi
import android.os.Build
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned

import com.github.javaparser.JavaParser
import com.github.javaparser.ParseStart
import com.github.javaparser.ParserConfiguration
import com.github.javaparser.Providers

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

import unnamed.FileUtils
import unnamed.LineUtils
import unnamed.SourceTextUtils
import unnamed.gd
import unnamed.go

@TargetApi(Build.VERSION_CODES.N)
object ErrorTolerantParser {

	/**
	 * DOTALL lets the line and column sit on different lines of a message, and the lazy prefixes
	 * take the first line/column pair.
	 */
	private val LINE_COLUMN_PATTERN =
		Pattern.compile(".*?line +(\\d+).*?column +(\\d+)", Pattern.DOTALL)

	@Throws(IOException::class)
	fun parseFile(file: File): go? {
		return file.inputStream().use { inStream ->
			val outStream = ByteArrayOutputStream()
			FileUtils.copyStream(inStream, outStream)
			val code = outStream.toString()
			parseText(code)
		}
	}

	fun parseText(text: String): go? =
		parseEditable(SpannableStringBuilder(text))

	fun parseEditable(text: Editable): go? {
		val parser = JavaParser(ParserConfiguration())
		var parseCount = 0
		try {
			while (true) {
				val inStream =
					ByteArrayInputStream(text.toString().toByteArray())
				val result = parser.parse(
					ParseStart.COMPILATION_UNIT, Providers.provider(inStream))
				if (result.isSuccessful) {
					return result.result.orElse(null)
				} else if (parseCount++ > 10) {
					return null
				}

				val problem = result.problems.firstOrNull() ?: return null
				fixSyntaxError(text, problem)
			}
		} catch (t: Throwable) {
			t.printStackTrace()
			return null
		}
	}

	@Throws(Throwable::class)
	private fun fixSyntaxError(editable: Editable, problem: gd) {
		val matcher = LINE_COLUMN_PATTERN
			.matcher(problem.cause.orElse(null)?.message ?: "")
		if (matcher.find()) {
			// The line becomes a zero-based index for lineStartOffset; the column stays one-based,
			// and the walk counts a tab as 8 columns. For "\tint x" and column 10, the tab brings
			// c to 8, 'i' to 9, and offset stops at 2, the 'n'.
			val line = matcher.group(1).toInt() - 1
			val column = matcher.group(2).toInt()
			var offset = LineUtils.lineStartOffset(line, editable)
			var c = 0
			while (c < column - 1) {
				val char = editable[offset]
				if (char == '\t') {
					c += 8
				} else {
					++c
				}
				++offset
			}

			// Insert a marker where the parse problem is.
			val marker = Any()
			// A zero-length point span moves with the text, so the error position stays right if
			// the two passes below change the text's length.
			editable.setSpan(marker, offset, offset, Spanned.SPAN_POINT_POINT)

			// Remove comments and strings to simplify matching.
			SourceTextUtils.maskLiterals(editable)
			SourceTextUtils.removeComments(editable)

			// Attempt to find the boundaries of the statement by looking for
			// opening and closing braces and semicolons.
			val start = findStatementStart(editable.getSpanStart(marker), editable)
			val end = findStatementEnd(start, editable)
			// Removes from just after the previous ;, { or } to the statement's end. For "a(); int
			// x = ; b();" with the error in the second statement, " int x = ;" is deleted.
			editable.delete(start, end)
		} else {
			throw IllegalStateException("Unsupported throwable")
		}
	}

	private fun findStatementStart(index: Int, editable: Editable): Int {
		val openBraceMatcher = Pattern.compile("[;{}]").matcher(editable)
		var previousEnd = 0
		while (openBraceMatcher.find(previousEnd)) {
			if (openBraceMatcher.start() >= index) {
				break
			}
			previousEnd = openBraceMatcher.end()
		}
		// Returns 0 when no separator precedes index, so the deletion then starts at the top of
		// the text.
		return previousEnd
	}

	private fun findStatementEnd(index: Int, editable: Editable): Int {
		val closeBraceMatcher = Pattern.compile("[;{}]|\\z").matcher(editable)
		closeBraceMatcher.find(index)
		// A { marks a block, which is deleted through its matching }. A } is kept so the enclosing
		// block stays closed, a ; is deleted with the statement, and \z ends the deletion at the
		// text's end.
		return when {
			closeBraceMatcher.group() == "{" ->
				skipBlock(closeBraceMatcher) + 1
			closeBraceMatcher.group() == "}" ->
				closeBraceMatcher.start()
			closeBraceMatcher.group() == ";" ->
				closeBraceMatcher.end()
			else ->
				closeBraceMatcher.start()
		}
	}

	/**
	 * Starts at depth 1 for the { already matched and returns the position of the } that brings
	 * the depth to 0.
	 */
	private fun skipBlock(matcher: Matcher): Int {
		var nesting = 1
		do {
			matcher.find()
			if (matcher.group() == "{") {
				++nesting
			} else if (matcher.group() == "}") {
				--nesting
			}
		} while (nesting != 0)
		return matcher.start()
	}

	@JvmStatic @Throws(IOException::class)
	fun main(args: Array<String>) {
		// The tree is discarded; failures inside parsing are printed rather than thrown.
		parseFile(File(args[0]))
	}
}
