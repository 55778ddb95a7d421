package com.evretor.editor.util

import unnamed.CompoundPattern

/**
 * Checks whether a match captured the group that follows the neutral group, if there is one.
 */
internal class OffsetterMatchCheck(
    /**
     * The neutral pattern, or null when there are no neutrals.
     */
    private val neutralPattern: CompoundPattern?
) :
    (CompoundPattern.CompoundMatcher) -> Boolean {
    override operator fun invoke(matcher: CompoundPattern.CompoundMatcher): Boolean {
        return matcher.matchedIndex() == (if (neutralPattern != null) 2 else 1)
    }
}
