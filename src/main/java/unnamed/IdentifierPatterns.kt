/*
 * Patterns read on reversed text (ReversedText), from a position backwards.
 */
package unnamed

import java.util.regex.Pattern

object IdentifierPatterns {
    // The opening quote of an attribute value (name=") or a '/' in such a value (name="dir/), reversed
    val identifier: Pattern = Pattern.compile("(?:/[^\"<>]*)?\"\\s*=\\s*[\\w:.-]+")
}
