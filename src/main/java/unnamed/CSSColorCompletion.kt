/*
 * A completion item for a named CSS color, shown as a row with a round swatch painted in that
 * color. The color's hex text, without its alpha byte, serves as the item's info. Equality and
 * hashing use the name and the color value.
 */
package unnamed

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.text.SpannableStringBuilder
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.lang.Completion
import com.evretor.lang.css.CSSCompletionView

private fun android.content.Context.dp(dip: Int) = DimensionUtils.dpToPx(this, dip)

class CSSColorCompletion(
  override val name: String,
  private val color: Int
) : Completion {
  
  val hexValue: String
  
  init {
    // toHexString drops leading zeros, so padding to 8 digits and then cutting the first two
    // always removes alpha. For example, 0xFF00FF00 gives "00ff00", and 0x00FF0000 pads to
    // "00ff0000" and gives "ff0000".
    this.hexValue = java.lang.Integer.toHexString(color).padStart(8, '0').substring(2)
  }
  
  override val info: CharSequence get() = hexValue
  
  override fun asItemView(appContext: AppContext, convertView: View?): View {
    val ctx = appContext.context
    
    val colorDrawable = ShapeDrawable(OvalShape())
    colorDrawable.paint.color = color
    // A 40dp circle, converted to pixels and truncated to Int, sets the swatch's intrinsic size.
    val diameter = ctx.dp(40).toInt()
    colorDrawable.intrinsicWidth = diameter
    colorDrawable.intrinsicHeight = diameter
    val completionName = SpannableStringBuilder(name)
    
    if (convertView is CSSCompletionView) {
      convertView.setIcon(colorDrawable)
      convertView.setLabel(completionName)
      return convertView
    } else {
      val view = CSSCompletionView(ctx)
      view.setIcon(colorDrawable)
      view.setLabel(completionName)
      return view
    }
  }
  
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CSSColorCompletion) return false
    return name == other.name && color == other.color
  }
  
  override fun hashCode(): Int {
    return 31 * this.name.hashCode() + this.color
  }
  
  override fun toString(): String {
    return "CSSColor(name=$name, value=$color)"
  }
}
