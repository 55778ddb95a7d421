/*
 * The source-text helpers as one object: each member is the top-level function of the same name
 * in RegexUtils.kt.
 */
package unnamed

import android.text.Editable

/**
 * Calls to top-level functions are written as unnamed.name, since an unqualified call with the
 * same arguments would resolve to the member itself and recurse; repeatText, removeLastChar and
 * startsWithAt are extensions and need no prefix.
 */
object SourceTextUtils {
    fun indexOfLastMatch(offset: Int, regex: String, text: CharSequence) = unnamed.indexOfLastMatch(offset, regex, text)

    fun findMatchingBackward(enclosers: String, pos: Int, text: CharSequence) = unnamed.findMatchingBackward(enclosers, pos, text)

    fun findClosingParen(start: Int, text: CharSequence) = unnamed.findClosingParen(start, text)

    fun splitIgnoring(text: CharSequence, pattern: String, ignore: String) = unnamed.splitIgnoring(text, pattern, ignore)

    /**
     * The unit becomes the receiver, so repeatText("ab", 3) calls "ab".repeatText(3).
     */
    fun repeatText(unit: CharSequence, n: Int) = unit.repeatText(n)

    fun stripComments(text: CharSequence) = unnamed.stripComments(text)

    fun removeComments(text: Editable) = unnamed.removeComments(text)

    fun maskLiterals(text: Editable) = unnamed.maskLiterals(text)

    fun maskLiteralsCopy(text: CharSequence) = unnamed.maskLiteralsCopy(text)

    fun getPackageName(text: CharSequence) = unnamed.getPackageName(text)

    fun getClassName(text: CharSequence) = unnamed.getClassName(text)

    /**
     * packageName and className are second names for getPackageName and getClassName and give the
     * same results.
     */
    fun packageName(text: CharSequence) = unnamed.getPackageName(text)

    fun className(text: CharSequence) = unnamed.getClassName(text)

    fun getParentName(fqname: String) = unnamed.getParentName(fqname)

    fun countArguments(text: CharSequence) = unnamed.countArguments(text)

    fun indexOfChar(c: Char, from: Int, text: CharSequence) = unnamed.indexOfChar(c, from, text)

    /**
     * from has a default but comes before text, so a caller who leaves it out must name the text:
     * indexOfRegex(r, text = s).
     */
    fun indexOfRegex(c: Regex, from: Int = 0, text: CharSequence) = unnamed.indexOfRegex(c, from, text)

    fun indexOfCharIgnoring(c: Char, text: CharSequence, ignore: CharSequence) = unnamed.indexOfCharIgnoring(c, text, ignore)

    // Scans backward from start over the characters that match pattern; the first other one's index, or -1
    fun indexOfSkipping(start: Int, text: CharSequence, pattern: Regex) = unnamed.indexOfSkipping(null, start, text, pattern)

    fun lastIndexOfChar(c: Char, from: Int, text: CharSequence) = unnamed.lastIndexOfChar(c, from, text)

    /**
     * The builder passed in is changed in place.
     */
    fun removeLastChar(builder: StringBuilder) = builder.removeLastChar()

    /**
     * Only the argument order changes: (text, index, subText) becomes text.startsWithAt(index,
     * subText).
     */
    fun startsWithAt(text: CharSequence, index: Int, subText: CharSequence) = text.startsWithAt(index, subText)

    fun findStringEnd(startingWith: Int, text: CharSequence) = unnamed.findStringEnd(startingWith, text)
}
