/*
 * Text helpers for scanning source code: matching brackets, splitting and searching while stepping
 * over bracketed regions, stripping comments, masking string and character literals, and reading
 * package and class names with regular expressions. findMatchingForward is the core. splitIgnoring
 * and indexOfIgnoringFrom use it to jump past a whole enclosed region so separators inside it are
 * not seen, and countArguments builds on indexOfIgnoringFrom. Functions taking an Editable change
 * it in place, while stripComments and maskLiteralsCopy return new text. The only shared state is
 * the two compiled comment patterns used by stripComments and removeComments.
 */
package unnamed

import android.text.Editable
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * DOTALL lets a block comment span lines, and the lazy quantifier ends each match at the first
 * closing marker.
 */
private val multiLinePattern = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL)

/**
 * the match stops before the newline, so removing it keeps the line break.
 */
private val singleLinePattern = Pattern.compile("//[^\\n]*")

/**
 * returns the start of the last match that begins before offset, or -1; e.g. regex "a" in "abab"
 * with offset 3 finds starts 0 and 2 and returns 2.
 */
fun indexOfLastMatch(offset : Int, regex : String, text : CharSequence) : Int {
    val matcher = Pattern.compile(regex).matcher(text)
    var last = -1
    while (matcher.find() && matcher.start() < offset) {
        last = matcher.start()
    }
    return last
}

//moves the matcher to the last match that starts before offset, or resets it if there is none
fun seekMatcherBefore(offset : Int, matcher : Matcher) {
    var last = -1
    while (matcher.find() && matcher.start() < offset) {
        last = matcher.start()
    }
    // find(last) resets the matcher and searches again from last, so start, end and group then
    // describe that match.
    if (last != -1)
        matcher.find(last)
    else matcher.reset()
}

/**
 * scans left keeping a count of nesting; e.g. "(a(b))" from 5 counts two closers and then two
 * openers, and reaches zero at 0.
 */
fun findMatchingBackward(enclosers : String, pos : Int, text: CharSequence) : Int {
    if (enclosers.length > 2 || enclosers.length < 2) throw IllegalArgumentException("Pass two matching enclosers")
    val open = enclosers[0]
    val close = enclosers[1]

    if (text[pos] != close) {
        throw IllegalArgumentException("The char at the passed position should be $close")
    }

    var numNested = 0
    for (i in pos downTo 0) {
        if (text[i] == open)
            numNested--
        else if (text[i] == close)
            numNested++

        if (numNested == 0) return i
    }

    return -1
}

/**
 * the opener at pos makes the count 1, and the index where the count falls back to zero is the
 * partner; -1 if the text ends first.
 */
fun findMatchingForward(enclosers : CharSequence, pos : Int, text: CharSequence) : Int {
    if (enclosers.length > 2 || enclosers.length < 2) throw IllegalArgumentException("Pass two matching enclosers")
    val open = enclosers[0]
    val close = enclosers[1]

    if (text[pos] != open) {
        throw IllegalArgumentException("The char at the passed position should be $open")
    }

    var numNested = 0
    val end = text.length
    for (i in pos until end) {
        if (text[i] == open)
            numNested++
        else if (text[i] == close)
            numNested--

        if (numNested == 0) return i
    }

    return -1
}

/**
 * splits text at matches of pattern that lie outside regions enclosed by ignore; e.g. "a,(b,c),d"
 * with "," and "()" gives "a", "(b,c)", "d", and text with no match gives a one-element array.
 */
fun splitIgnoring(text: CharSequence, pattern: String, ignore: String) : Array<String> {
    if (ignore.length != 2) throw IllegalArgumentException("Pass two matching enclosers to ignore")
    val open = ignore[0]

    val matcher = Pattern.compile(pattern).matcher(text)
    val list = ArrayList<String>()

    if (!matcher.find()) {
        list.add(text.toString())
        return list.toTypedArray()
    }

    var pos = 0
    var prev = 0
    //the last piece is added at the text's end, which an enclosed region may reach
    while (pos <= text.length) {
        if (pos < text.length && text[pos] == open) {
            //an encloser that is never closed hides the rest of the text
            pos = findMatchingForward(ignore, pos, text).let { if (it == -1) text.length else it + 1 }
            continue
        }

        // pos has walked past a match that lay inside an enclosed region, so the search starts
        // again from pos.
        if (pos > matcher.start())
            if (!matcher.find(pos)) {
                list.add(text.subSequence(prev, text.length).toString())
                break
            }

        if (pos == matcher.start()) {
            list.add(text.subSequence(prev, pos).toString())
            prev = matcher.end()
            if (!matcher.find(prev)) {
                list.add(text.subSequence(prev, text.length).toString())
                break
            }

            //matcher now contains the next match after the previous (pos == prev), go back by 1 to match it again later
            pos = prev - 1
        }

        pos++
    }

    return list.toTypedArray()
}

/**
 * counts every parenthesis from start and returns the index of the one that brings the count to
 * zero; e.g. "f(a(b))" from 1 returns 6.
 */
fun findClosingParen(start : Int, text: CharSequence) : Int {
    val matcher = Pattern.compile("\\(|\\)").matcher(text)
    var nested = 0
    var pos = start
    while (matcher.find(pos)) {
        if (matcher.group() == "(") nested++
        else nested--

        pos = matcher.end()

        if (nested == 0) return matcher.start()
    }

    return -1
}

/**
 * "ab" repeatText 3 gives "ababab"; zero or a negative count gives empty text.
 */
infix fun CharSequence.repeatText(rhs : Int) : CharSequence {
    val builder = StringBuilder()
    for (i in 0 until rhs) builder.append(this)
    return builder.toString()
}

fun stripComments(text: CharSequence) : CharSequence {
    // block comments go first, so a "//" inside one is removed with it and does not cut the line
    // short.
    val noMultiComments = multiLinePattern.matcher(text).replaceAll("")
    return singleLinePattern.matcher(noMultiComments).replaceAll("")
}

/**
 * each delete shifts the text, so a new matcher is made and the search starts again from the
 * beginning.
 */
fun removeComments(text : Editable) {
    var matcher = multiLinePattern.matcher(text)
    while (matcher.find()) {
        text.delete(matcher.start(), matcher.end())
        matcher = multiLinePattern.matcher(text)
    }

    matcher = singleLinePattern.matcher(text)
    while (matcher.find()) {
        text.delete(matcher.start(), matcher.end())
        matcher = singleLinePattern.matcher(text)
    }
}

/**
 * replaces every string literal with "" and every character literal with '?' in place; e.g. x =
 * "hi" + 'c' becomes x = "" + '?'.
 */
fun maskLiterals(text: Editable) {
    val pattern = Pattern.compile("\".*?\"|'.+?'")
    var from = 0
    while (true) {
        val matcher = pattern.matcher(text)
        if (!matcher.find(from)) return
        if (text[matcher.start()] == '"') text.replace(matcher.start(), matcher.end(), "\"\"")
        else text.replace(matcher.start(), matcher.end(), "'?'")
        //the search goes on after the masked literal, so it is not matched again with the text after it
        from = matcher.start() + if (text[matcher.start()] == '"') 2 else 3
    }
}

fun maskLiteralsCopy(text: CharSequence) : CharSequence {
    // strings are masked first, so an apostrophe inside a string is gone before the character
    // pass.
    val dquoted = text.replace(Regex("\".*?\""), "\"\"")
    return dquoted.replace(Regex("'.+?'"), "'?'")
}

fun getPackageName(text : CharSequence) : String {
    // the lazy group with " *;" leaves trailing spaces out, so "package a.b ;" gives "a.b".
    val matcher = Pattern.compile("package +(.*?) *;").matcher(text)
    if (matcher.find()) return matcher.group(1)

    return "default"
}

fun getClassName(text : CharSequence) : String? {
    // the lazy group ends at the first word boundary, so "class Foo<T>" gives "Foo".
    val matcher = Pattern.compile("class +(.+?)\\b").matcher(text)
    if (matcher.find()) {
        return matcher.group(1)
    }

    return null
}

fun getParentName(fqname : String) : String? {
    // "a.b.C" gives "a.b"; a name with no dot gives null.
    return if (fqname.lastIndexOf('.') != -1) {
        fqname.substring(0, fqname.lastIndexOf('.'))
    } else {
        null
    }
}

/**
 * counts arguments in an argument list by its commas outside parentheses; e.g. "a, f(b, c), d"
 * gives 3.
 */
fun countArguments(text : CharSequence) : Int {
    //one argument more than the commas between them, none in blank text
    var count = if (text.isBlank()) 0 else 1
    var index = indexOfCharIgnoring(',', text, "()")
    while (index != -1) {
        count++
        //start searching for the next argument after the current one
        index = indexOfIgnoringFrom(",", text, "()", index + 1)
    }
    return count
}

fun indexOfChar(c: Char, from: Int, text: CharSequence) : Int {
    for (i in from until text.length) {
        if (text[i] == c) return i
    }

    return -1
}

fun indexOfRegex(regex: Regex, from : Int = 0, text: CharSequence) : Int {
    val pattern = regex.toPattern()
    val matcher = pattern.matcher(text)
    return if (matcher.find(from)) matcher.start() else -1
}

fun indexOfCharIgnoring(c: Char, text: CharSequence, ignore : CharSequence) : Int {
    val string = Character.toString(c)
    return indexOfIgnoring(string, text, ignore)
}

fun indexOfIgnoring(substring : String, text: CharSequence, ignore : CharSequence) : Int {
    return indexOfIgnoringFrom(substring, text, ignore, 0)
}

/**
 * pos starts at 0, not at from, so a region opened before from is still stepped over; e.g. "," in
 * "f(a,b),c" skips the match at 3 inside the parentheses and returns 6. Pattern.LITERAL makes
 * substring match as plain text.
 */
fun indexOfIgnoringFrom(substring: String, text: CharSequence, ignore : CharSequence, from : Int) : Int {
    if (ignore.length != 2) throw IllegalArgumentException("Pass two matching enclosers to ignore")
    val open = ignore[0]

    val matcher = Pattern.compile(substring, Pattern.LITERAL).matcher(text)

    if (!matcher.find(from)) return -1
    var next = matcher.start()
    var pos = 0

    while (pos < text.length) {
        if (text[pos] == open) {
            //an encloser that is never closed hides the rest of the text
            pos = findMatchingForward(ignore, pos, text).let { if (it == -1) text.length else it + 1 }
            continue
        }

        if (pos == next) {
            return pos
        }

        if (pos > next) {
            //the previous match lay inside an ignored region, look for the next one from here
            if (!matcher.find(pos)) return -1
            next = matcher.start()
            if (pos == next) return next
        }

        pos++
    }

    return -1
}

//scans backward from the given position, skipping characters that match ignore; returns the first character that matches matchWith, or without matchWith the first character that is not skipped, otherwise -1
fun indexOfSkipping(matchWith : Regex? = null, from: Int, text: CharSequence, ignore : Regex) : Int {
    for (i in from downTo 0) {
        // e.g. with ignore matching blanks and no matchWith, "foo  " from 4 returns 2.
        if (matchWith != null && text[i].toString() matches matchWith) return i

        if (text[i].toString() matches ignore) continue
        else if (matchWith == null) return i
        else return -1
    }
    return -1
}

fun lastIndexOfChar(c: Char, from: Int, text: CharSequence) : Int {
    for (i in from downTo 0) {
        if (text[i] == c) return i
    }
    return -1
}

/**
 * "ab.kt" with ".kt" gives "ab"; text without the suffix comes back unchanged.
 */
fun String.removeSuffix(rhs : CharSequence) : String {
    return if (endsWith(rhs)) substring(0, length - rhs.length) else this
}

// Drops one level of baseIndent from the end of indent
fun removeIndent(indent: String, baseIndent: String): String {
    return if (indent.length > baseIndent.length) indent.substring(0, indent.length - baseIndent.length) else ""
}

/**
 * the builder must be non-empty, since deleteCharAt(-1) throws.
 */
fun StringBuilder.removeLastChar() {
    deleteCharAt(length - 1)
}

infix fun Char.matchesRegex(regex: Regex) = toString() matches regex

/**
 * "foobar".startsWithAt(3, "bar") is true; a subText running past the end gives false.
 */
fun CharSequence.startsWithAt(index : Int, subText: CharSequence) : Boolean {
    if ((index + subText.length) > this.length) return false
    for (i in index until index + subText.length) {
        if (subText[i - index] != this[i]) return false
    }

    return true
}

fun Char.containsChar(vararg characters: Char) : Boolean {
    for (i in characters) {
        if (this == i) return true
    }

    return false
}

/**
 * returns the index of the closing quote, stepping two places past each backslash; e.g. "a\"b"
 * from 0 returns 5, and text with no closing quote gives -1.
 */
fun findStringEnd(startingWith : Int, text: CharSequence) : Int {
    if (text[startingWith] != '"') throw IllegalArgumentException("$startingWith does not point to a double quote")

    var offset = startingWith + 1

    try {
        while (offset < text.length) {
            if (text[offset] == '"') return offset
            else if (text[offset] != '\\') offset++
            else offset += 2 //skip over a potentially escaped quote
        }
    } catch (e : Exception) {e.printStackTrace()}
    return -1
}

/**
 * works like findStringEnd with single quotes, so '\'' from 0 returns 3.
 */
fun findCharLiteralEnd(startingWith: Int, text: CharSequence) : Int {
    if (text[startingWith] != '\'') throw IllegalArgumentException("$startingWith does not point to a single quote")

    var offset = startingWith + 1

    try {
        while (offset < text.length) {
            if (text[offset] == '\'') return offset
            else if (text[offset] != '\\') offset++
            else offset += 2
        }
    } catch (e : Exception) {e.printStackTrace()}
    return -1
}
