/*
 * Regexes that locate CSS selectors, property names, values, and the span between style open and
 * close tags.
 */
package unnamed

object CssPatterns : KeywordPattern() {

    val selectorPattern = Regex("(?s)(?<=\\A|\\}|>).+?(?=\\{|\\Z|<)")
    val propertyPattern = Regex("(?s)(?<=[{;]).*?(?=[:\\}])")
    val valuePattern = Regex("(?<=:).+?(?=[\\n;\\}])")

    val styleTagRange = RegexPair(
        createRegex("<style[^>]*>"),
        createRegex("</style>")
    )
}
