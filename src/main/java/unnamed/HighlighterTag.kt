/*
 * Log tag for the highlighter's timing and progress messages.
 */
package unnamed

object HighlighterTag {
    val TAG = "Highlighter"
}
