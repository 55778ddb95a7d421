/*
 * Turns a reflected method carrying a Spinner annotation into an action whose view shows a value
 * and opens a popup of choices. The init block validates the method, copies display settings from
 * the annotation, picks the value list matching the single parameter, and installs a click
 * listener that builds the menu on each click. Choosing an item calls applyValue, which invokes
 * the method on target and rewrites the view's text only when it returns true.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import com.evretor.app.ui.Action
import com.evretor.app.ui.Spinner
import com.evretor.app.ui.view
import unnamed.DimensionUtils.dipToPixels
import com.evretor.editor.java.R
import java.lang.reflect.Method
import java.util.regex.Pattern

class SpinnerAction(
    context: Context,
    private val method: Method,
    private val target: Any
) : Action(context) {
    private val showAsLabel: Boolean
    private val values: Array<Any>
    private var currentValue: Any
    private val trailingZeroPattern: Pattern

    init {
        // Fails first when the Disabled, Build, BuildNot or Debug rules in isAvailable exclude the
        // method.
        if (!method.isAvailable) {
            throw IllegalArgumentException("$method not available in this build")
        }
        val spinnerAnnotation = method.getAnnotation(Spinner::class.java)
            ?: throw IllegalArgumentException("$method is not a spinner")
        val methodName = method.name
        label = formatLabel(methodName)
        style = spinnerAnnotation.style
        weight = spinnerAnnotation.weight
        tooltip = spinnerAnnotation.tooltip
        index = spinnerAnnotation.index
        priority = spinnerAnnotation.priority
        showAsLabel = spinnerAnnotation.showAsLabel
        val methodParams = method.parameterTypes
        // Exactly one argument and a primitive boolean return are required, since applyValue casts
        // the result to Boolean.
        require(method.returnType == Boolean::class.javaPrimitiveType) { "Spanners must return a boolean indicating success : $method" }
        require(methodParams.size == 1) { "Invalid arguments for a spinner : $method" }
        // Arrays are checked in the order int, double, float, string, and the first non-empty one
        // wins, so with int and string values both set the ints are used and the parameter must be
        // an int.
        values = if (spinnerAnnotation.intValues.isNotEmpty()) {
            val param = methodParams[0]
            require(param == Int::class.javaPrimitiveType) { "Invalid arguments for a spinner : $method" }
            spinnerAnnotation.intValues.map { it as Any }.toTypedArray()
        } else if (spinnerAnnotation.doubleValues.isNotEmpty()) {
            val param = methodParams[0]
            require(param == Double::class.javaPrimitiveType) { "Invalid arguments for a spinner : $method" }
            spinnerAnnotation.doubleValues.map { it as Any }.toTypedArray()
        } else if (spinnerAnnotation.floatValues.isNotEmpty()) {
            val param = methodParams[0]
            require(param == Float::class.javaPrimitiveType) { "Invalid arguments for a spinner : $method" }
            spinnerAnnotation.floatValues.map { it as Any }.toTypedArray()
        } else if (spinnerAnnotation.stringValues.isNotEmpty()) {
            val param = methodParams[0]
            require(param == String::class.java) { "Invalid arguments for a spinner : $method" }
            spinnerAnnotation.stringValues.map { it as Any }.toTypedArray()
        } else {
            throw IllegalArgumentException("No values set on the spinner : $method")
        }
        // An initialIndex outside the chosen array throws here.
        currentValue = values[spinnerAnnotation.initialIndex]
        setClickListener(object : OnActionClickListener {
            override fun onActionClick(action: Action, view: View): Boolean {
                val popup = PopupMenu(context, view)
                val menu = popup.menu
                val formattedValues = values.map { toDisplayText(it) }
                for ((currentIndex, formattedValue) in formattedValues.withIndex()) {
                    // Each item captures its own index, so picking the third entry calls
                    // applyValueAt(2).
                    menu.add(formattedValue)
                        .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                applyValueAt(currentIndex)
                                return true
                            }
                        })
                }
                popup.show()
                return true
            }

        })
        // Captures the trailing zeros of the fractional part
        trailingZeroPattern = Pattern.compile("^.*?(?:\\.[^0]*)(0+)$")
    }

    /**
     * The value's runtime type must match the parameter or invoke throws; a false result leaves
     * the displayed text as it was.
     */
    fun applyValue(value: Any) {
        val success = method.invoke(target, value) as Boolean
        if (success) {
            (view as TextView).text = toDisplayText(value)
        }
    }

    private fun applyValueAt(i: Int) {
        applyValue(values[i])
    }

    override fun createView(): View {
        // showAsLabel selects a plain TextView; otherwise an EditText is used, styled the same
        // way.
        val textView = if (showAsLabel) TextView(context) else EditText(context)
        textView.text = toDisplayText(currentValue)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38f)
        textView.setTypeface(null, Typeface.BOLD)
        textView.setTextColor(context.resources.getColor(R.color.actionBarAccent))
        textView.setBackgroundResource(R.drawable.state_selector)
        textView.gravity = Gravity.CENTER
        textView.minWidth = context.dipToPixels(48).toInt()
        return textView
    }

    /**
     * Float and Double text loses its trailing fractional zeros, and the dot too when nothing
     * follows it; other types keep toString unchanged.
     */
    private fun toDisplayText(o: Any): String {
        var str = o.toString()
        if (o is Float || o is Double) {
            val matcher = trailingZeroPattern.matcher(str)
            if (matcher.find()) {
                val start = matcher.start(1)
                // Example: "2.50" has its zeros from index 3 after '5', giving "2.5"; "3.0" has
                // its zero at index 2 after '.', giving "3".
                str = if (str[start - 1] == '.') {
                    str.substring(0, start - 1)
                } else {
                    str.substring(0, start)
                }
            }
        }
        return str
    }

    override fun toString(): String {
        return method.toString()
    }
}
