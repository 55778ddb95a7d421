package unnamed

import android.text.SpannableStringBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The source-text helpers the Java index and completion read code with, and the matcher the indenting editors step with. */
@RunWith(RobolectricTestRunner::class)
class TextPatternsTest {

    // A call that does not return fails the test and is left running on its own daemon thread
    private fun <T> returned(call: () -> T): T? {
        var result: T? = null
        Thread { result = call() }.apply { isDaemon = true; start(); join(10000) }
        return result
    }

    @Test
    fun splittingAndCountingSkipEnclosedTextAlsoWhenItIsNotClosed() {
        fun split(text: String) = returned { SourceTextUtils.splitIgnoring(text, " *, *", "<>").toList() }
        fun count(text: String) = returned { SourceTextUtils.countArguments(text) }
        // the generic list of Map<String, Map<Integer, String>>, and a parameter list still being typed
        assertEquals(listOf(listOf("String", "Map<Integer, String>"), listOf("int a", "Map<K, V"), 1, 2, 2, 0),
            listOf(split("String, Map<Integer, String>"), split("int a, Map<K, V"), count("a"), count("a, f(b, c)"), count("a, f(b, c"), count("")))
    }

    @Test
    fun maskingLiteralsKeepsTheCodeBetweenThem() {
        val text = SpannableStringBuilder("f(\"a\", x, \"b\", c == '?' ? 'd' : y, \"\", z, \"e\");")
        SourceTextUtils.maskLiterals(text)
        assertEquals("f(\"\", x, \"\", c == '?' ? '?' : y, \"\", z, \"\");", text.toString())
        assertEquals("f(\"\", x, \"\", c == '?' ? '?' : y);", SourceTextUtils.maskLiteralsCopy("f(\"\", x, \"b\", c == '?' ? 'd' : y);"))
    }

    @Test
    fun aPatternThatMatchesEmptyTextStepsOnToTheEnd() {
        val matcher = "\\d*".compile().matcher("a1")
        val found = ArrayList<String>()
        while (found.size < 5 && matcher.matchNext()) found.add("${matcher.groupStart()}-${matcher.groupEnd()}")
        assertEquals(listOf("0-0", "1-2", "2-2"), found)
    }
}
