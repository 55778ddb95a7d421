package unnamed

/*
 * Holder for regular expressions matching parts of HTML documents
 */
 object HtmlPatterns : RegexHolder() {
    /*
     * A pattern matching HTML tag names
     */
    val tagNameRegex = Regex("(?<=\\</?)(?!!--)\\s*.+?(?=\\>|\\s)")
    /*
     * A pattern matching HTML attribute values.
     * Attribute values are quoted strings following an equal sign (=)
     */
    val attributeValueRegex = Regex("(?<==)\\s*(" + singleQuotedRegex + "|" + doubleQuotedRegex + ")")
    /*
     * A pattern matching HTML attribute names
     */
    val attributeNameRegex = Regex("\\s[\\w\\d_-]+(?=[^<]*/?>)")
    /*
     * A pattern matching HTML comment regions
     */
    val commentRegex = Regex("(?s)(\\<\\!--.*?(--\\>))|(\\<\\!--.*)")
    /*
     * A pattern matching names of elements that have no closing tag
     */
    val voidElementRegex = Regex("!DOCTYPE|!--|area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr")

}
