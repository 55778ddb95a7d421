/*
 * Parses Java source into a CompilationUnit while tolerating syntax errors: text from a file or
 * string goes into an Editable, which is parsed, and on each failure the statement around the
 * reported line and column is deleted before parsing again. The same Editable is edited in place
 * across attempts, so each retry sees all earlier deletions. A deleted statement runs from just
 * after the last ';', '{' or '}' before the error to its terminator or matching closing brace.
 */
package com.evretor.lang.java.legacy.index

import android.text.Editable
import android.text.Spanned
import android.text.SpannableStringBuilder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic
import unnamed.CompilationUnit
import unnamed.CompilationUnitParser
import unnamed.FileUtils
import unnamed.lineOffset
import unnamed.SourceTextUtils
import unnamed.SpanRangeUtils

object ErrorTolerantParser {
    /**
     * Captures the first line and column numbers in a parser message; DOTALL lets the match cross
     * line breaks in the message.
     */
    private val LINE_COLUMN_PATTERN = Pattern
        .compile(".*?line +(\\d+).*?column +(\\d+)", Pattern.DOTALL)

    fun parseFile(file: File): CompilationUnit? {
        var `in`: FileInputStream? = null
        try {
            `in` = FileInputStream(file)
            val buffer = ByteArrayOutputStream()

            FileUtils.copyStream(`in`, buffer)

            // Decodes the bytes with the platform default charset.
            val text = buffer.toString()
            return parseText(text)
        } finally {
            `in`?.close()
        }
    }

    fun parseText(text: String): CompilationUnit? {
        return parseEditable(SpannableStringBuilder(text))
    }

    fun parseEditable(text: Editable): CompilationUnit? {
        var count = 0
        while (true) {
            try {
                // The text is re-encoded on every attempt because earlier attempts may have
                // deleted parts of it.
                val bytes = text.toString().toByteArray()
                val `in` = ByteArrayInputStream(bytes)
                return CompilationUnitParser.parse(`in`)
            } catch (e: Throwable) {
                // Attempts with count 0 through 10 each remove one statement, so eleven deletions
                // are tried and the twelfth failure returns null.
                if (count > 10) {
                    return null
                } else {
                    count++

                    try {
                        removeErroneousStatement(text, e)
                    } catch (e1: Exception) {
                        // A message without a line and column, or any failure while locating or
                        // deleting, ends the retries with null.
                        e1.printStackTrace()
                        return null
                    }

                }
            }
        }
    }

    /**
     * Removes the statement that contains the error indicated by the thrown
     * reason.
     * @param editable the source as editable string.
     * @param reason the reason text that determines the location of the error.
     */
    @Throws(Exception::class)
    private fun removeErroneousStatement(editable: Editable, reason: Throwable) {
        val errorAnchor = Any()

        val matcher = LINE_COLUMN_PATTERN.matcher(reason.message)
        if (!matcher.find()) {
            throw IllegalStateException("Unsupported throwable")
        }

        // The line is made zero-based for lineOffset, while the column stays as reported and is
        // consumed by the walk below.
        val line = Integer.parseInt(matcher.group(1)) - 1
        val column = Integer.parseInt(matcher.group(2))

        var offset = SpanRangeUtils.lineOffset(line, editable)
        var delta = 0
        // A tab advances the reported column by eight.
        while (delta < column - 1) {
            // For column 10 on a line starting with a tab, the tab brings delta to 8 and one more
            // character brings it to 9, leaving offset two characters past the line start.
            if (editable[offset] == '\t') {
                delta += 8
            } else {
                delta++
            }
            offset++
        }

        // A zero-width span marks the error so that its position follows the later edits made by
        // maskLiterals and removeComments.
        editable.setSpan(errorAnchor, offset, offset, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

        SourceTextUtils.maskLiterals(editable)
        SourceTextUtils.removeComments(editable)

        val statementStart = editable.getSpanStart(errorAnchor)
        // Yields the index just after the last separator before the anchor, or 0 when none
        // precedes it.
        val errorStart = findStatementStart(statementStart, editable)
        val errorEnd = findStatementEnd(errorStart, editable)

        editable.delete(errorStart, errorEnd)
    }

    private fun findStatementStart(ignoredFrom: Int, editable: CharSequence): Int {
        val statementSeparatorMatcher = Pattern.compile("[;{}]").matcher(editable)
        var statementStart = 0
        while (statementSeparatorMatcher.find(statementStart) && statementSeparatorMatcher.start() < ignoredFrom) {
            statementStart = statementSeparatorMatcher.end()
        }
        return statementStart
    }

    private fun findStatementEnd(inStatementStart: Int, editable: CharSequence): Int {
        val statementSeparatorMatcher = Pattern.compile("[;{}]|\\z").matcher(editable)
        statementSeparatorMatcher.find(inStatementStart)
        // An opening brace means the statement owns a block, so deletion runs through its matching
        // closing brace; a closing brace belongs to the enclosing block and is kept; a semicolon
        // is deleted with the statement; at end of text deletion stops there.
        if (statementSeparatorMatcher.group() == "{") {
            return findMatchingBrace(statementSeparatorMatcher) + 1
        } else if (statementSeparatorMatcher.group() == "}") {
            return statementSeparatorMatcher.start()
        } else if (statementSeparatorMatcher.group() == ";") {
            return statementSeparatorMatcher.end()
        } else {
            return statementSeparatorMatcher.start()
        }
    }

    private fun findMatchingBrace(statementSeparatorMatcher: Matcher): Int {
        // Depth starts at one for the brace already found, and the start of the brace that brings
        // it back to zero is returned.
        var countBraces = 1
        do {
            statementSeparatorMatcher.find()
            when {
                statementSeparatorMatcher.group() == "{" -> countBraces++
                statementSeparatorMatcher.group() == "}" -> countBraces--
            }
        } while (countBraces != 0)
        return statementSeparatorMatcher.start()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Parses the file named by the first argument and discards the result.
        parseFile(File(args[0]))
    }
}
