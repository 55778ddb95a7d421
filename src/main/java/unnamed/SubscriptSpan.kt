/*
 * Subscript span of the office editor.
 */
package unnamed

import com.evretor.app.text.style.Span

class SubscriptSpan : android.text.style.SubscriptSpan(), Span
