/*
 * AppearanceSpan that draws its text blue and underlined and runs an optional callback from
 * runClick. With the no-argument constructor the callback stays null and runClick does nothing.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.text.TextPaint

import com.evretor.text.style.AppearanceSpan

open class LinkSpan : AppearanceSpan {
    private var onClick: (() -> Unit)? = null

    constructor()
    constructor(onClick: () -> Unit) : this() {
        this.onClick = onClick
    }

    open fun runClick() {
        onClick?.invoke()
    }

    override fun updateAppearance(context: Context, paint: TextPaint) {
        paint.color = Color.BLUE
        paint.isUnderlineText = true
    }
}
