/*
 * Strikethrough span of the office and notes editors; the notes code names it
 * StrikethroughStyleSpan.
 */
package unnamed

import com.evretor.app.text.style.Span

class StrikethroughSpan : android.text.style.StrikethroughSpan(), Span

typealias StrikethroughStyleSpan = StrikethroughSpan
