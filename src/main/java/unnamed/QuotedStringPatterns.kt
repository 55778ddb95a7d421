package unnamed

/*
 * Patterns for quoted strings
 */

/* Matches text within single quotes, or an unterminated one up to the end of the line */
val singleQuotedRegex = Regex("(?<![^\\\\]\\\\)\'(.*?(?<![^\\\\]\\\\)\'|(.*?(\n|\\z)))")
/* Matches text within double quotes, or an unterminated one up to the end of the line
 */
val doubleQuotedRegex = Regex("(?<![^\\\\]\\\\)\"(.*?(?<![^\\\\]\\\\)\"|(.*?(\n|\\z)))")
