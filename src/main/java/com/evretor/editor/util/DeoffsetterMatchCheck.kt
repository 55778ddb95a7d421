package com.evretor.editor.util

import unnamed.CompoundPattern

/**
 * Checks whether a match captured the group that follows the neutral and offsetter groups, if any.
 */
internal class DeoffsetterMatchCheck(
    /**
     * The neutral pattern, or null when there are no neutrals.
     */
    private val neutralPattern: CompoundPattern?,
    /**
     * The offsetter pattern, or null when there are no offsetters.
     */
    private val offsetterPattern: CompoundPattern?
) :
    (CompoundPattern.CompoundMatcher) -> Boolean {
    override operator fun invoke(matcher: CompoundPattern.CompoundMatcher): Boolean {
        var base = if (neutralPattern != null) 2 else 1
        if (offsetterPattern != null) {
            base++
        }
        return matcher.matchedIndex() == base
    }
}
