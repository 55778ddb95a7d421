/*
 * Underline span of the office and notes editors; the notes code names it UnderlineStyleSpan.
 */
package unnamed

import com.evretor.app.text.style.Span

class UnderlineSpan : android.text.style.UnderlineSpan(), Span

typealias UnderlineStyleSpan = UnderlineSpan
