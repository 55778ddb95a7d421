/*
 * The other names the editor windows and the highlighter use for the shared pattern and helper
 * classes: each is the existing value or class under the name its callers give it (TextScanner,
 * CFamilyPatterns, KotlinLanguage, JavaScriptLanguage, PhpLanguage, QuotedStringPatterns,
 * PatternDelimiter, EditorHighlighter, ...).
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.evretor.app.core.AppContext
import java.io.File

/**
 * Each typealias is the same class under a second name, so a RegexPair is a PatternDelimiter and
 * can be passed wherever either name is expected.
 */
typealias RegexPair = PatternDelimiter
typealias PatternEntry = DelimitedPattern
typealias Highlighter = EditorHighlighter
typealias TextChecker = ModificationWatcher

/**
 * compile and createRegex both call String.compile, so they return the same kind of Offsetter for
 * a regex.
 */
fun compile(regex: String): Offsetter = regex.compile()

fun createRegex(regex: String): Offsetter = regex.compile()

// The line holds a match: "class A {" before and "    }" after a new line put that "}" one line further
fun CharSequence.matchesStart(pattern: Offsetter) = with(SpanRangeUtils) { matches(pattern) }

// The text that leads to a line's end opens with a match: "}" and "} else {" close a level, "{}" and "foo(); }" do not
fun CharSequence.matchesEnd(pattern: Offsetter) = with(SpanRangeUtils) { matchesAtStart(pattern) }

fun showToast(context: Context, message: CharSequence) = ToastUtils.showToast(context, message)

/**
 * With no argument, each call builds its own new lock object, so no other caller holds that lock.
 */
fun waitOn(lock: Any = Object()) = DimensionUtils.waitOn(lock)

fun sleepMillis(millis: Long) = DimensionUtils.sleepMillis(millis)

/**
 * runOnUiThread and runLater both go to post, while runOnUiThreadAndWait goes through runBlocking
 * and returns the callable's result.
 */
fun AppContext.Companion.runOnUiThread(runnable: () -> Unit) = post(runnable)

fun <T> AppContext.Companion.runOnUiThreadAndWait(callable: () -> T): T = runBlocking(callable)

fun AppContext.Companion.runLater(runnable: () -> Unit) = post(runnable)

fun AppContext.Companion.runDelayed(millis: Long, runnable: () -> Unit) = postDelayed(millis, runnable)

/**
 * The spread operator passes each string as its own argument to exec.
 */
fun AppContext.Companion.executeCommand(vararg command: String): Process = exec(*command)

object Encodings {
    val DEFAULT_CHARSET = Charsets.UTF_8
}

/**
 * Several getters return the same value: getLongQuotes and doubleQuotes both give stringLiteral,
 * and multiLineCommentStart and multiLineCommentEnd both give the whole blockComment pattern
 * rather than separate delimiters.
 */
object SyntaxPatterns {
    fun getLongQuotes() = stringLiteral
    fun getShortQuotes() = charLiteral
    fun getSingleLineComments() = lineComment
    fun getMultiLineComments() = blockComment
    fun singleQuotes() = charLiteral
    fun doubleQuotes() = stringLiteral
    fun escapedSingleQuotes() = singleQuoteString
    fun multiLineCommentStart() = blockComment
    fun multiLineCommentEnd() = blockComment
}

object CommonOffsetters {
    fun singleQuotes() = charLiteral
    fun doubleQuotes() = stringLiteral
    fun singleQuoteStrings() = singleQuoteString
    fun singleLineComments() = lineComment
    fun multiLineComments() = blockComment
    /**
     * nestedMultiLineComments is the only accessor here that returns nestedComment.
     */
    fun nestedMultiLineComments() = nestedComment
}

object CFamilyPatterns {
    fun doubleQuotes() = stringLiteral
    fun singleQuotes() = charLiteral
    // A Groovy GString is a double-quoted string
    fun groovyQuotes() = stringLiteral
    fun lineComments() = lineComment
    fun blockComments() = blockComment
}

object CFamilyRules {
    fun doubleQuote() = stringLiteral
    fun singleQuote() = charLiteral
    fun blockCommentStart() = blockComment
    fun blockCommentEnd() = blockComment
    fun lineComment() = unnamed.lineComment
}

/**
 * OffsetterPatterns and IndentRules return the shared collections themselves.
 */
object OffsetterPatterns {
    fun offsetters() = CFamilyOffsetters
    fun deoffsetters() = CFamilyDeoffsetters
}

object IndentRules {
    fun offsetters() = CFamilyOffsetters
    fun deoffsetters() = CFamilyDeoffsetters
}

/**
 * toMutableList makes new lists, so adding to or removing from the result does not change
 * CFamilyOffsetters or CFamilyDeoffsetters.
 */
object IndentationPatterns {
    fun blockOpeners() = CFamilyOffsetters.toMutableList()
    fun blockClosers() = CFamilyDeoffsetters.toMutableList()
}

class KotlinSyntax {
    companion object {
        /**
         * The accessors sit in a companion, so callers write KotlinSyntax.keywords() as they would
         * a static call.
         */
        fun keywords() = KotlinLanguage.getPattern()
        fun primaryOffsetter() = KotlinLanguage.getterMatcher
        fun secondaryOffsetter() = KotlinLanguage.setterMatcher
    }
}

class JavaScriptSyntax {
    companion object {
        fun keywords() = JavaScriptLanguage.getPattern()
    }
}

object JavascriptPatterns {
    /**
     * These properties have getters and no backing field, so each read asks JavaScriptLanguage
     * again instead of keeping a value taken at first use.
     */
    val keywords get() = JavaScriptLanguage.getPattern()
    val scriptRange get() = JavaScriptLanguage.scriptTags
    val offsetters get() = JavaScriptLanguage.offsetters
    val deoffsetters get() = JavaScriptLanguage.deoffsetters
}

object PhpPatterns {
    val keywords get() = PhpLanguage.getPattern()
    val scriptRange get() = PhpLanguage.phpTags
    val variables get() = PhpLanguage.variablePattern
    val quotes get() = PhpLanguage.stringPattern
    val shellStyleComments get() = PhpLanguage.commentPattern
    val offsetters get() = PhpLanguage.offsetters
    val deoffsetters get() = PhpLanguage.deoffsetters
}

object CommonPatterns {
    val multiLineComments get() = blockComment
    val singleLineComments get() = lineComment
    val singleQuotedStrings get() = singleQuotedRegex
    val doubleQuotedStrings get() = doubleQuotedRegex
}

object TextScanner {
    /**
     * Only the argument order changes: (index, text) becomes index.findClosingBrace(text).
     */
    fun findClosingBrace(index: Int, text: CharSequence) = index.findClosingBrace(text)
}

/**
 * These let Kotlin code read a highlight's pattern, group and color as properties, as
 * PatternHighlight does with pattern and group.
 */
val Highlight.pattern get() = getPattern()
val Highlight.group get() = getGroup()
val Highlight.color get() = getColor()

fun Collection<HighlightMatch>.nextMatch(idx: Int) = matchAt(this, idx)

fun inRange(spanStart: Int, spanEnd: Int, start: Int, end: Int) = SpanRangeUtils.rangeContains(spanStart, spanEnd, start, end)

/**
 * distinct() drops a delimiter pair that several highlights share and keeps the first-seen order.
 */
fun delimiterPairs(highlights: Map<Highlight, PatternDelimiter>) = valuesOf(highlights).distinct()

object LineStarts {
    // The index of the line that holds the offset
    fun startOfLineAt(offset: Int, text: CharSequence) = LineIndexer.lineForOffset(offset, text)
}

object RegexUtils {
    /**
     * The unnamed. prefix is needed: an unqualified call with these arguments would resolve to
     * this member itself and recurse. The same holds for isAndroidProject below.
     */
    fun indexOfChar(c: Char, from: Int, text: CharSequence) = unnamed.indexOfChar(c, from, text)
    fun lastIndexOfChar(c: Char, from: Int, text: CharSequence) = unnamed.lastIndexOfChar(c, from, text)
    fun seekMatcherBefore(offset: Int, matcher: java.util.regex.Matcher) = unnamed.seekMatcherBefore(offset, matcher)
}

fun AppContext.Companion.getDataDir() = dataPath

fun android.view.ViewGroup.childViews() = ToastUtils.getChildViews(this)

typealias JavaAnalyser = EcjAnalyser
typealias AndroidAnalyser = EcjAnalyser
typealias ImportTask = ErrorTolerantImportOptimizer

/**
 * execute starts the optimizer through scheduleOptimizeImports.
 */
fun ErrorTolerantImportOptimizer.execute() = scheduleOptimizeImports()

object ProjectDetector {
    fun isAndroidProject(file: File) = unnamed.isAndroidProject(file)
}

object AndroidUtils {
    fun show(context: Context, message: CharSequence) = ToastUtils.showToast(context, message)
    /**
     * Only the argument order differs: getFile passes the uri first, then the context, to
     * copyUriToCache.
     */
    fun getFile(uri: Uri, context: Context) = ToastUtils.copyUriToCache(uri, context)
}

/**
 * In "<div class" the name ends at the space; isNameEnd('>') is false, so '>' is not treated as a
 * name end here.
 */
object CharUtils {
    // A tag name ends at whitespace; at the tag's end ('>') MarkupEditorWindow.balance takes the name itself
    fun isNameEnd(c: Char) = c.isWhitespace()
}

// The base of the objects that hold a language's regular expressions
open class RegexHolder
