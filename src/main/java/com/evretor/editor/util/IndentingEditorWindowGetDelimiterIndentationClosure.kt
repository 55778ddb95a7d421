package com.evretor.editor.util

import unnamed.DelimiterPattern
import unnamed.PatternMatch

/**
 * Checks whether a match captured the group that follows the neutral group, if there is one.
 */
internal class IndentingEditorWindowGetDelimiterIndentationClosure(
    /**
     * The neutral pattern, or null when there are no neutrals.
     */
    private val neutralPattern: DelimiterPattern?
) :
    (PatternMatch) -> Boolean {
    override operator fun invoke(matcher: PatternMatch): Boolean {
        return matcher.group(if (neutralPattern != null) 2 else 1) != null
    }
}
