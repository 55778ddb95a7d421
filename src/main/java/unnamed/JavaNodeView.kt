/*
 * Shows one index node in a tree as an icon plus a styled label. Setting node stores it in the
 * base NodeView and splits its text into a name and a trailing signature. The name is coloured or
 * struck through according to the node's flags, and the icon is chosen by the node's kind.
 */
package unnamed

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evretor.editor.java.R
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaPackage
import com.evretor.tree.NodeView
import java.util.regex.Pattern

class JavaNodeView(context: Context, node: JavaNode?) : NodeView(context)
{
	// The layout has to be inflated before the views below are looked up.
	init {
		inflate(context, R.layout.javanodeview, this)
	}
	private val iconView = findViewById(R.id.node_icon) as ImageView
	private val labelView = findViewById(R.id.node_label) as TextView
	override var node: JavaScope
		get() = super.node
		set(value) {
			val node = value as JavaNode
			super.node = node

			val spanned = SpannableStringBuilder(value.toString())
			// Group 1 is the name, and group 2 is the optional parameter list plus the " : type"
			// suffix. For "put(K, V) : V", group 1 is "put" and group 2 is "(K, V) : V".
			val ptrn = Pattern.compile("^(.*?)((\\(.*\\))?(\\s+:.*)?)$")
			val matcher = ptrn.matcher(spanned)
			matcher.find()

			// The signature part is greyed. Static names turn navy, and deprecated names are
			// struck through.
			spanned.setSpan(ForegroundColorSpan(0xFF777777.toInt()), matcher.start(2), matcher.end(2), Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

			if (node.isStatic) spanned.setSpan(ForegroundColorSpan(0xFF000080.toInt()), matcher.start(1), matcher.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			if (node.isDeprecated) spanned.setSpan(StrikethroughSpan(), matcher.start(1), matcher.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

			labelView.text = spanned
			// The first matching branch picks the icon, and any other node gets the generic icon.
			when (value) {
				is JavaPackage -> iconView.setImageResource(R.drawable.ic_package_48dp)
				is IndexedClass -> iconView.setImageResource(R.drawable.ic_class_48dp)
				is IndexedField -> iconView.setImageResource(R.drawable.ic_field_48dp)
				is IndexedConstructor -> iconView.setImageResource(R.drawable.ic_constructor_48dp)
				is JavaMethod -> iconView.setImageResource(R.drawable.ic_method_48dp)
				else -> iconView.setImageResource(R.drawable.ic_node_48dp)
			}
		}
	/**
	 * This block must run after iconView and labelView are initialised, because the setter writes
	 * to both. A null node leaves the view unset.
	 */
	init {
		if (node != null) {
			this.node = node
		}
	}
}
