/*
 * Indents an editor window's text automatically as lines are added or removed, driven by regex
 * groups: offsetters open an indentation level, deoffsetters close one, neutrals are skipped, and
 * groups tied to a delimiter pair only count between that pair's start and end. Typing a newline
 * runs indentLine, which asks computeIndent for the new line's indentation by scanning the text
 * before the newline with one combined pattern while keeping a stack of indent strings. Inserting
 * text on a blank line and deleting a single blank character re-sync the surrounding lines through
 * reindentLine and handleCharRemoved. Indent width and type start from defaults and are replaced
 * by values that detectIndentation takes from the file.
 */
package com.evretor.editor.util

import android.net.Uri
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import com.evretor.app.core.AppContext
import com.evretor.editor.EditorWindow
import com.evretor.editor.UndoManager
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import kotlin.text.Regex
import unnamed.Offsetter
import unnamed.OffsetterFactory
import unnamed.PatternEntry
import unnamed.CompoundPattern
import unnamed.RegexPair
import unnamed.indexOfChar
import unnamed.indexOfRegex
import unnamed.lastIndexOfChar
import unnamed.matchesEnd
import unnamed.matchesStart
import unnamed.removeIndent
import unnamed.showToast

open class IndentingEditorWindow(uri: Uri) : EditorWindow(uri) {
    /**
     * Pattern stores are created lazily by offsets(), delimOffsetters() and the other accessors
     * below; they are transient, so after deserialization they are null and the accessors start
     * again from empty collections.
     */
    @Transient private var offsetterPatterns: ArrayList<Offsetter>? = null
    @Transient private var offsetterDelimiterPatterns: HashSet<PatternEntry>? = null
    @Transient private var neutralPatterns: ArrayList<Offsetter>? = null
    @Transient private var neutralDelimiterPatterns: HashSet<PatternEntry>? = null
    @Transient private var deoffsetterPatterns: ArrayList<Offsetter>? = null
    @Transient private var deoffsetterDelimiterPatterns: HashSet<PatternEntry>? = null
    /**
     * Once detectIndentation fills these, the indentation getters return them instead of the
     * backing fields, so later calls to setIndentation or setIndentationType have no visible
     * effect.
     */
    @Transient private var cachedIndentSize: Int? = null
    @Transient private var cachedIndentType: String? = null
    @Transient private var lineSkippingDisabled = false
    @Transient private var lineMatchingEnabled = false
    @Transient private var inheritedIndentationDisabled = false

    // default indentation settings, overridden by the indentation detected in the file
    @set:JvmName("indentation_")
    protected var indentation: Int = 4
        get() = cachedIndentSize ?: field

    /**
     * The setter gets its own JVM name so it does not clash with the explicit
     * setIndentationType(String) method, which has the same JVM signature.
     */
    @set:JvmName("indentationType_")
    protected var indentationType: String = TYPE_SPACES
        get() = cachedIndentType ?: field

    protected fun setIndentation(indentation: Int) {
        this.indentation = indentation
    }

    protected fun setIndentationType(indentationType: String) {
        this.indentationType = indentationType
    }

    /**
     * Line skipping is switched off by default here, so handleCharRemoved does nothing unless a
     * subclass calls disableLineSkipping(false); detection runs through AppContext.post, and its
     * toast appears only when the window is not restored.
     */
    override fun init() {
        super.init()

        disableLineSkipping(true)

        AppContext.post {
            if (detectIndentation() && !isRestored()) {
                showToast(context, "Switching indent to match the file's")
            }
        }
    }

    /**
     * Hook for subclasses: its result is scanned in place of the text before the newline, and
     * every offset computeIndent takes from a match refers to this result.
     */
    protected open fun preprocess(text: String): String { return text }

    /**
     * Called by indentLine after the computed indentation has been written, with that indentation
     * string.
     */
    protected open fun onIndent(indent: String) {}

    /**
     * For example, spaces with indentation 4 give four spaces, and tabs with indentation 1 give a
     * single tab.
     */
    fun getBaseIndent(): String {
        val char = if (indentationType == TYPE_SPACES) ' ' else '\t'
        return buildString { repeat(indentation) { append(char) } }
    }

    /**
     * Each call builds a new CompoundPattern from the current list, or returns null when nothing
     * is registered.
     */
    fun getOffsetterPattern() = if (offsets().isEmpty()) null else CompoundPattern(offsets())

    fun getNeutralPattern() = if (neutrals().isEmpty()) null else CompoundPattern(neutrals())

    fun getDeoffsetterPattern() = if (deoffs().isEmpty()) null else CompoundPattern(deoffs())

    /**
     * Collects the start regex of every delimiter pair registered in any of the three delimiter
     * sets, with duplicates removed.
     */
    fun getDelimiterStartPattern(): CompoundPattern? {
        val startPatterns = (delimOffsetters().map { it.regexPair.start } +
                delimNeutrals().map { it.regexPair.start } +
                delimDeoffsetters().map { it.regexPair.start }
                ).distinct()
        return if (startPatterns.isEmpty()) null else CompoundPattern(startPatterns)
    }

    fun getDelimiterEndPattern(): CompoundPattern? {
        val endPatterns = (delimOffsetters().map { it.regexPair.end } +
                delimNeutrals().map { it.regexPair.end } +
                delimDeoffsetters().map { it.regexPair.end }
                ).distinct()
        return if (endPatterns.isEmpty()) null else CompoundPattern(endPatterns)
    }

    /**
     * computeIndent scans with this combination and tells which part matched by comparing the
     * matcher's pattern with each getter's result, in isNeutral, isDelimiterStart, isOffsetter and
     * isDeoffsetter.
     */
    fun getPattern() = CompoundPattern().apply {
        getNeutralPattern()?.let { add(it) }
        getDelimiterStartPattern()?.let { add(it) }
        getOffsetterPattern()?.let { add(it) }
        getDeoffsetterPattern()?.let { add(it) }
    }

    /**
     * Returns the line above the cursor's line: end is the line break before the cursor and start
     * is the one before that; any exception, such as an out-of-range index, yields null.
     */
    fun getLineBeforeCursor(): String? = try {
        val text = text
        val end = lastIndexOfChar('\n', Selection.getSelectionStart(text) - 1, text)
        val start = lastIndexOfChar('\n', end - 1, text)
        text.subSequence(start + 1, end).toString()
    } catch (e: Exception) { null }

    /**
     * Returns the whole line holding the cursor, from the line break before it to the next line
     * break or to the end of the text.
     */
    fun getCurrentLine(): String? = try {
        val text = text
        val i = Selection.getSelectionStart(text)
        val end = indexOfChar('\n', i, text).let { if (it == -1) text.length else it }
        val start = lastIndexOfChar('\n', i, text)
        text.subSequence(start + 1, end).toString()
    } catch (e: Exception) { null }

    /**
     * Without a delimiter pair the pattern goes into the global list; with one it is stored with
     * the pair, is used only while scanning inside that delimiter, and the pair's start and end
     * regexes join the delimiter start and end patterns.
     */
    fun addOffsetter(pattern: Offsetter, associatedWith: RegexPair? = null) {
        if (associatedWith == null) {
            offsets().add(pattern)
        } else {
            delimOffsetters().add(PatternEntry(pattern, associatedWith))
        }
    }

    fun addOffsetter(regex: Regex, associatedWith: RegexPair? = null) = addOffsetter(OffsetterFactory.create(regex), associatedWith)

    fun addOffsetter(regex: String, associatedWith: RegexPair? = null) = addOffsetter(regex.toRegex(), associatedWith)

    fun addOffsetters(offsetters: Collection<Offsetter>, associatedWith: RegexPair? = null) {
        for (pattern in offsetters) addOffsetter(pattern, associatedWith)
    }

    fun addNeutral(pattern: Offsetter, associatedWith: RegexPair? = null) {
        if (associatedWith == null) {
            neutrals().add(pattern)
        } else {
            delimNeutrals().add(PatternEntry(pattern, associatedWith))
        }
    }

    fun addNeutral(regex: Regex, associatedWith: RegexPair? = null) = addNeutral(OffsetterFactory.create(regex), associatedWith)

    fun addNeutral(regex: String, associatedWith: RegexPair? = null) = addNeutral(regex.toRegex(), associatedWith)

    fun addNeutrals(neutrals: Collection<Offsetter>, associatedWith: RegexPair? = null) {
        for (pattern in neutrals) addNeutral(pattern, associatedWith)
    }

    fun addDeoffsetter(pattern: Offsetter, associatedWith: RegexPair? = null) {
        if (associatedWith == null) {
            deoffs().add(pattern)
        } else {
            delimDeoffsetters().add(PatternEntry(pattern, associatedWith))
        }
    }

    fun addDeoffsetter(regex: Regex, associatedWith: RegexPair? = null) = addDeoffsetter(OffsetterFactory.create(regex), associatedWith)

    fun addDeoffsetter(regex: String, associatedWith: RegexPair? = null) = addDeoffsetter(regex.toRegex(), associatedWith)

    fun addDeoffsetters(deoffsetters: Collection<Offsetter>, associatedWith: RegexPair? = null) {
        for (pattern in deoffsetters) addDeoffsetter(pattern, associatedWith)
    }

    /**
     * When set, removing whitespace no longer re-syncs the indentation of the surrounding text.
     * @param v The value to set line skipping to
     */
    fun disableLineSkipping(v: Boolean) {
        lineSkippingDisabled = v
    }

    /**
     * Enable line-matching.
     * With line-matching only the last line before the new line is looked at: its leading
     * whitespace is reused, one level is added if it matches an offsetter and one level is
     * removed if it matches a deoffsetter.
     * @param v - Set to true in order to enable line-matching.
     * Note: This compromises multi-line expressions.
     */
    fun enableLineMatching(v: Boolean) {
        lineMatchingEnabled = v
    }

    /**
     * When set, each matched pattern takes its indentation from the leading whitespace of its
     * own line instead of from the enclosing indentation level.
     * @param v - The value to set
     */
    fun disableInheritedIndentation(v: Boolean) {
        inheritedIndentationDisabled = v
    }

    /**
     * A single newline indents the new line and may split an offsetter/deoffsetter pair; any other
     * insertion re-indents its line when the text after the first inserted character up to the
     * line end is blank.
     */
    override fun onTextAdded(editable: Editable, startPos: Int, addedText: Spanned) {
        super.onTextAdded(editable, startPos, addedText)

        // Text restored by undo is left as it is, so undoing brings back the exact earlier text.
        if (UndoManager.isUndo(addedText)) return

        if (addedText.toString() == "\n") {
            indentLine(editable, startPos, true)
        } else {
            val endOfLine = editable.indexOf('\n', startPos + 1).let { if (it == -1) editable.length else it }
            val text = editable.subSequence(startPos + 1, endOfLine)
            if (text.isBlank()) {
                // The search starts at startPos, so the line break that opens the edited line is
                // found; without one nothing is re-indented.
                lastIndexOfChar('\n', startPos, editable)
                    .takeIf { it != -1 }
                    ?.let { reindentLine(editable, it) }
            }
        }
    }

    override fun onTextRemoved(editable: Editable, startPos: Int, removedText: Spanned) {
        super.onTextRemoved(editable, startPos, removedText)

        // Only a single deleted space, tab or line break starts the blank-range clean-up.
        if (removedText.length == 1 && removedText.isBlank()) {
            handleCharRemoved(editable, startPos, removedText[0])
        }
    }

    /**
     * pos is the index of the line break; all spaces and tabs after it, up to the first other
     * character or the end of the text, are replaced with the computed indentation.
     */
    private fun indentLine(editable: Editable, pos: Int, autoIndentIfRequired: Boolean = false) {
        val startIdx = pos + 1
        val result = computeIndent(pos)
        var removalEndIndex = indexOfRegex(Regex("[^ \t]"), startIdx, editable)
        if (removalEndIndex == -1) {
            removalEndIndex = editable.length
        }
        // the replaced indentation must not be handled as a removal
        editorView.removeOnTextRemovedListener(this)
        setCursor(removalEndIndex)
        editable.replace(startIdx, removalEndIndex, result.text)
        editorView.addOnTextRemovedListener(this)
        onIndent(result.text)
        if (autoIndentIfRequired) {
            // An indent computed inside a delimiter carries its pair, and then only that pair's
            // own offsetters and deoffsetters decide whether the line is split.
            val (offsetterPattern, deoffsetterPattern) = if (result.regexPair == null) {
                Pair(getOffsetterPattern(), getDeoffsetterPattern())
            } else {
                Pair(buildOffsetterPattern(result.regexPair), buildDeoffsetterPattern(result.regexPair))
            }
            val pre = getLineBeforeCursor()
            val post = getCurrentLine()

            // the new line was inserted between an offsetter and a deoffsetter: move the deoffsetter one line further
            if (pre != null && offsetterPattern != null && pre.matchesStart(offsetterPattern) &&
                deoffsetterPattern != null && post != null && post.matchesStart(deoffsetterPattern)) {
                insertNewline(editable, pos)
            }
        }
    }

    private fun insertNewline(editable: Editable, startPos: Int) {
        editable.insert(startPos, "\n")
    }

    /**
     * Rewrites the indentation only when the line's text after its leading whitespace satisfies
     * shouldDeindent, for example a deoffsetter typed on a blank indented line; any exception is
     * printed and otherwise ignored.
     */
    private fun reindentLine(editable: Editable, pos: Int) {
        if (editable[pos] != '\n') throw IllegalArgumentException("the passed pos does not refer to a new line")

        try {
            val startIdx = indexOfRegex(Regex("[^\t ]"), pos + 1, editable)
            val currentText = editable.subSequence(pos + 1, startIdx).toString()
            val followingLine = editable.subSequence(startIdx,
                indexOfChar('\n', startIdx, editable).takeUnless { it == -1 } ?: editable.length)

            if (followingLine.shouldDeindent(null)) {
                val result = computeIndent(pos)
                // Replacing only when the text differs avoids a needless edit, and the text-change
                // events it would cause, when the indent is already right.
                if (currentText != result.text) {
                    editable.replace(pos + 1, startIdx, result.text)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun handleCharRemoved(editable: Editable, pos: Int, removedChar: Char) {
        // Moves back over blank characters until a non-blank character or a second new line
        // is reached, deletes the blank range found this way and re-indents the line above it.
        if (lineSkippingDisabled) return

        // A deleted line break counts as the first line break met, so the next line break found
        // stops the walk.
        var lfCount: Int = if (removedChar == '\n') 1 else 0
        var newlinePos: Int = -1

        // Walks back from the character before the deleted one; newlinePos ends up as the start of
        // the blank range that gets deleted.
        loop@for (i in pos - 1 downTo 0) {
            when (editable[i]) {
                '\n' -> {
                    // if this is our first one, just check for indentations in the same line
                    lfCount++

                    if (lfCount != 1) {
                        newlinePos = i + 1
                        break@loop
                    }

                    // On the first line break, only the blank characters beyond that line's
                    // computed indentation are deleted. Example: line break at i = 10, pos = 17,
                    // computed indent of 4 spaces: 7 > 4, so newlinePos = 15 and 15..17 is
                    // deleted, leaving 4 spaces.
                    val computedIndent = computeIndent(i)

                    if (pos - i > computedIndent.text.length) {
                        newlinePos = i + computedIndent.text.length + 1
                        break@loop
                    }
                }

                ' ', '\t' -> {
                    // indentation
                }

                else -> {
                    // a char
                    newlinePos = i + 1
                    break@loop
                }
            }
            // Each blank character moves the range start back one step, so the deleted range grows
            // to cover it.
            newlinePos = i
        }

        // newlinePos stays -1 only when the loop body never ran, that is when pos is 0.
        if (newlinePos == -1) return

        // If we didn't find any new lines at all, there is nothing to re-indent
        if (lfCount == 0) return

        editable.delete(newlinePos, pos)

        // If the character before newlinePos is a new line, re-indent the line that it starts
        if (newlinePos > 0 && editable[newlinePos - 1] == '\n' && !computeIndent(newlinePos - 1).text.isEmpty()) {
            indentLine(editable, newlinePos - 1)
        }
    }

    /**
     * pos must be a line break. Offsetters push leading + baseIndent, deoffsetters pop, neutrals
     * are skipped, and the top of the stack is the result. Example with offsetter "{", base "  "
     * and text "if {\n  a {": the pushes give "  " and then "    "; if the following line is "}",
     * shouldDeindent pops one level and the result is "  ".
     */
    private fun computeIndent(pos: Int): IndentResult {
        if (text[pos] != '\n') throw IllegalArgumentException("The passed pos $pos does not refer to a new line")

        val baseIndent = getBaseIndent()
        val depthRegistry = LinkedList<String>()
        val preprocessedText = preprocess(editorView.text.subSequence(0, pos).toString())

        // Line matching looks only at the last preprocessed line: its leading whitespace gains one
        // level after an offsetter and loses one after a deoffsetter.
        if (lineMatchingEnabled) {
            val startIdx = preprocessedText.lastIndexOf('\n') + 1
            val t = preprocessedText.subSequence(startIdx, preprocessedText.length)
            // Leading whitespace runs up to the first non-blank character or the end of the line;
            // when no index is found it is empty.
            val leading = t.subSequence(0, indexOfRegex(Regex("\\S|\\Z"), 0, t).takeIf { it != -1 } ?: 0).toString()
            val offsetterPattern = getOffsetterPattern()
            val deoffsetterPattern = getDeoffsetterPattern()

            var result: String = leading

            offsetterPattern?.let { if (t.matchesStart(offsetterPattern)) result += baseIndent }
            deoffsetterPattern?.let { if (t.matchesStart(deoffsetterPattern)) result = removeIndent(result, baseIndent) }

            return IndentResult(result)
        }

        val pattern = getPattern()
        val matcher = pattern.matcher(preprocessedText)

        offsetters@while (matcher.find()) {
            // Inherited mode stacks levels onto the enclosing level; otherwise each match uses the
            // whitespace at the start of its own line.
            val leading = if (inheritedIndentationDisabled) {
                preprocessedText.computeLeading(matcher.start())
            } else {
                depthRegistry.peek() ?: ""
            }

            when {
                matcher.isNeutral() -> continue@offsetters
                matcher.isDelimiterStart() -> {
                    // a delimiter start is resolved separately; scanning goes on only when
                    // its end was found before pos
                    val neutralIndent = leading + baseIndent

                    // A non-null result means pos lies inside this delimiter and the answer is
                    // final; otherwise startPos is the index right after the delimiter's end.
                    val (result, startPos) = computeDelimiterIndent(pos, matcher, neutralIndent, preprocessedText)

                    if (result != null) return result

                    // Resumes scanning after the delimiter's end, so its content is never seen by
                    // the global patterns.
                    matcher.region(startPos, preprocessedText.length)
                }
                matcher.isOffsetter() -> depthRegistry.push(leading + baseIndent)
                matcher.isDeoffsetter() ->
                    if (depthRegistry.isNotEmpty())
                        // A deoffsetter with no open level is ignored, so unbalanced closers
                        // cannot underflow the stack.
                        depthRegistry.pop()
            }
        }

        // the text following the new line decides whether one level has to be removed
        val textToLeadTo = text.subSequence(pos, (pos + 1).takeIf { it < text.length }?.let { indexOfChar('\n', it, text).takeIf { idx -> idx != -1 } ?: text.length } ?: text.length)
            .trim()

        // The text following the line break, trimmed, removes one level when it begins the line
        // with a closer such as a deoffsetter or delimiter end.
        if (textToLeadTo.shouldDeindent(null) && depthRegistry.isNotEmpty())
            depthRegistry.pop()

        // An empty stack means the line is at top level and gets no indentation.
        return IndentResult(if (depthRegistry.isNotEmpty()) depthRegistry.pop() else "")
    }

    /**
     * Returns either a final IndentResult with -1, or null with the index where the caller resumes
     * scanning.
     */
    private fun computeDelimiterIndent(pos: Int, match: CompoundPattern.CompoundMatcher, currentBaseIndent: String, preprocessedText: String): Pair<IndentResult?, Int> {
        val matchedText = match.value
        val matchEnd = match.end()

        // Picks the first distinct pair whose start regex matches the matched text; if there is
        // none, scanning simply resumes after the match.
        val delimiterPair = (delimNeutrals().map { it.regexPair } +
                delimOffsetters().map { it.regexPair } +
                delimDeoffsetters().map { it.regexPair }
                ).distinct()
            .firstOrNull { it.start.matches(matchedText) }
            ?: return Pair(null, matchEnd)

        // the delimiter is closed before pos, so the regular scan resumes after its end
        val endMatch = delimiterPair.matchEnd(preprocessedText)
        // Finding the end after the start match means the delimiter closes before pos.
        if (endMatch.find(matchEnd)) {
            return Pair(null, endMatch.end())
        }

        val neutralPattern = buildNeutralPattern(delimiterPair)
        val offsetterPattern = buildOffsetterPattern(delimiterPair)
        val delimiterPattern = buildPatternFor(delimiterPair)
        // Their invoke results decide, for each match, whether it pushes a level or pops one.
        val opensLevel = OffsetterMatchCheck(neutralPattern)
        val closesLevel = DeoffsetterMatchCheck(neutralPattern, offsetterPattern)

        val registry = LinkedList<String>()
        // The stack is seeded with the delimiter's content level, one base indent below the
        // enclosing level.
        registry.push(currentBaseIndent)

        val matcher = delimiterPattern.matcher(preprocessedText)
        matcher.region(matchEnd, preprocessedText.length)
        val baseIndent = getBaseIndent()

        while (matcher.find()) {
            val leading = if (inheritedIndentationDisabled) {
                preprocessedText.computeLeading(matcher.start())
            } else {
                registry.peek() ?: ""
            }

            // Scans only this pair's neutrals, offsetters and deoffsetters; buildPatternFor has no
            // delimiter-start group, so another delimiter start inside is not treated as a
            // delimiter.
            if (opensLevel.invoke(matcher)) {
                registry.push(leading + baseIndent)
            } else if (closesLevel.invoke(matcher)) {
                if (registry.isNotEmpty())
                    registry.pop()
            }
        }

        val textToLeadTo = text.subSequence(pos, (pos + 1).takeIf { it < text.length }?.let { indexOfChar('\n', it, text).takeIf { idx -> idx != -1 } ?: text.length } ?: text.length)
            .trim()

        // the following text closes the delimiter: it goes one level below the delimiter's content
        if (textToLeadTo.matchesEnd(delimiterPair.end)) {
            return Pair(IndentResult(removeIndent(currentBaseIndent, baseIndent)), -1)
        }

        if (textToLeadTo.shouldDeindent(delimiterPair)) {
            if (registry.isNotEmpty())
                registry.pop()
        }

        // Attaching the pair makes indentLine use this pair's patterns for the
        // offsetter/deoffsetter split.
        return Pair(IndentResult(if (registry.isNotEmpty()) registry.pop() else "", delimiterPair), -1)
    }

    /**
     * Order matters: without a pair, a neutral match wins over deoffsetters and delimiter ends;
     * with a pair, the pair's own end is checked first, before its neutrals.
     */
    private fun CharSequence.shouldDeindent(delimiterPair: RegexPair?): Boolean {
        if (delimiterPair == null) {
            val neutralPattern = getNeutralPattern()
            if (neutralPattern != null && matchesEnd(neutralPattern)) return false

            val deoffsetterPattern = getDeoffsetterPattern()
            if (deoffsetterPattern != null && matchesEnd(deoffsetterPattern)) return true

            val delimiterEndPattern = getDelimiterEndPattern()
            if (delimiterEndPattern != null && matchesEnd(delimiterEndPattern)) return true
        } else {
            if (matchesEnd(delimiterPair.end)) return true

            val neutralPattern = buildNeutralPattern(delimiterPair)
            if (neutralPattern != null && matchesEnd(neutralPattern)) return false

            val deoffsetterPattern = buildDeoffsetterPattern(delimiterPair)
            if (deoffsetterPattern != null && matchesEnd(deoffsetterPattern)) return true
        }

        return false
    }

    /**
     * Returns the blank characters at the start of the line containing [pos].
     */
    private fun CharSequence.computeLeading(pos: Int): String {
        val startIdx = lastIndexOfChar('\n', pos, this) + 1
        var endIdx = startIdx
        while (endIdx < length && (this[endIdx] == ' ' || this[endIdx] == '\t')) {
            endIdx++
        }

        return subSequence(startIdx, endIdx).toString()
    }

    /**
     * Only the given pair's groups are combined, in the order neutral, offsetter, deoffsetter.
     */
    private fun buildPatternFor(delimiterPair: RegexPair): CompoundPattern {
        return CompoundPattern().apply {
            buildNeutralPattern(delimiterPair)?.let { add(it) }
            buildOffsetterPattern(delimiterPair)?.let { add(it) }
            buildDeoffsetterPattern(delimiterPair)?.let { add(it) }
        }
    }

    /**
     * Lazily creates and stores the list, so callers can add to it without null checks.
     */
    private fun offsets(): ArrayList<Offsetter> {
        return offsetterPatterns ?: ArrayList<Offsetter>().also { offsetterPatterns = it }
    }

    private fun delimOffsetters(): HashSet<PatternEntry> {
        return offsetterDelimiterPatterns ?: HashSet<PatternEntry>().also { offsetterDelimiterPatterns = it }
    }

    private fun neutrals(): ArrayList<Offsetter> {
        return neutralPatterns ?: ArrayList<Offsetter>().also { neutralPatterns = it }
    }

    private fun delimNeutrals(): HashSet<PatternEntry> {
        return neutralDelimiterPatterns ?: HashSet<PatternEntry>().also { neutralDelimiterPatterns = it }
    }

    private fun deoffs(): ArrayList<Offsetter> {
        return deoffsetterPatterns ?: ArrayList<Offsetter>().also { deoffsetterPatterns = it }
    }

    private fun delimDeoffsetters(): HashSet<PatternEntry> {
        return deoffsetterDelimiterPatterns ?: HashSet<PatternEntry>().also { deoffsetterDelimiterPatterns = it }
    }

    /**
     * Selects the patterns whose stored pair equals the given one by ==; pairs registered
     * separately but comparing unequal stay separate.
     */
    private fun collectOffsetters(delimiterPair: RegexPair) = delimOffsetters().filter { it.regexPair == delimiterPair }.map { it.pattern }

    private fun collectNeutrals(delimiterPair: RegexPair) = delimNeutrals().filter { it.regexPair == delimiterPair }.map { it.pattern }

    private fun collectDeoffsetters(delimiterPair: RegexPair) = delimDeoffsetters().filter { it.regexPair == delimiterPair }.map { it.pattern }

    private fun buildOffsetterPattern(delimiterPair: RegexPair): CompoundPattern? {
        val offsets = collectOffsetters(delimiterPair)
        return if (offsets.isEmpty()) null else CompoundPattern(offsets)
    }

    private fun buildNeutralPattern(delimiterPair: RegexPair): CompoundPattern? {
        val neutrals = collectNeutrals(delimiterPair)
        return if (neutrals.isEmpty()) null else CompoundPattern(neutrals)
    }

    private fun buildDeoffsetterPattern(delimiterPair: RegexPair): CompoundPattern? {
        val deoffs = collectDeoffsetters(delimiterPair)
        return if (deoffs.isEmpty()) null else CompoundPattern(deoffs)
    }

    /**
     * Looks at the leading whitespace of up to 5 lines containing an offsetter and takes the
     * shortest one as the file's indentation. Returns true if it differs from the current one.
     */
    private fun detectIndentation(): Boolean {
        val matcher = getOffsetterPattern()?.matcher(text) ?: return false
        val indentations = ArrayList<String>(5)

        // At most 5 samples are kept; the scan stops early once 5 are found.
        while (indentations.size < 5 && matcher.find()) {
            val leadingText = text.computeLeading(matcher.start())

            // Matches at column 0 carry no indentation, so they are not counted.
            if (leadingText.isEmpty()) continue

            indentations.add(leadingText)
        }

        val shortestIndent = indentations.minByOrNull { it.length } ?: return false

        if (shortestIndent.isEmpty()) return false

        // Returning false here suppresses the toast when the file already uses the current
        // setting.
        if (shortestIndent == getBaseIndent()) return false

        cachedIndentSize = shortestIndent.length
        // The type comes from the first character only, so a mixed prefix such as space then tab
        // counts as spaces; the length becomes the width, so one tab gives indentation 1.
        cachedIndentType = if (shortestIndent[0] == ' ') TYPE_SPACES else TYPE_TABS
        return true
    }

    /**
     * Compares the matcher's pattern with a newly built CompoundPattern, so the check depends on
     * CompoundPattern equality.
     */
    private fun CompoundPattern.CompoundMatcher.isOffsetter() = pattern == getOffsetterPattern()

    private fun CompoundPattern.CompoundMatcher.isDeoffsetter() = pattern == getDeoffsetterPattern()

    private fun CompoundPattern.CompoundMatcher.isNeutral() = pattern == getNeutralPattern()

    private fun CompoundPattern.CompoundMatcher.isDelimiterStart() = pattern == getDelimiterStartPattern()

    /**
     * text is the indentation to write; regexPair is set only when the line lies inside a
     * delimiter.
     */
    private class IndentResult(val text: String, val regexPair: RegexPair? = null)

    companion object {
        // Version number for Java serialization; the pattern stores and settings above are
        // transient, so they are not part of the serialized form.
        private const val serialVersionUID = 3L

        // getBaseIndent uses spaces only for this exact value; any other type gives tabs.
        const val TYPE_SPACES = "Spaces"

        const val TYPE_TABS = "Tabs"
    }
}
