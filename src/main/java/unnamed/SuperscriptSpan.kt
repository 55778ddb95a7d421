/*
 * Superscript span of the office editor.
 */
package unnamed

import com.evretor.app.text.style.Span

class SuperscriptSpan : android.text.style.SuperscriptSpan(), Span
