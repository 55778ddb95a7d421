/*
 * Sets the C-family indent openers, or a header, brace and case subset for completion, and closing
 * braces as closers.
 */
package unnamed

open class PatternSet(
	isCompletion: Boolean = false
) : KeywordPattern() {
	init {
		if(!isCompletion) addOffsetters(CFamilyOffsetters)
		else {
			addOffsetter(controlHeaderMatcher)
			addOffsetter(openBraceRegex)
			addOffsetter(caseRegex)
		}
		addDeoffsetters(CFamilyDeoffsetters)
	}
}
