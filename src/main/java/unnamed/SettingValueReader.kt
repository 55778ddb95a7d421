/*
 * Returns one Setting attribute chosen by the element's value type from SettingBinder, for
 * example minimum for Int and defaultValue for String; any other type throws.
 */
package unnamed

import com.evretor.settings.Setting
import java.lang.reflect.AnnotatedElement
import unnamed.SettingBinder.getValueType

fun Setting.readValue(element: AnnotatedElement): Any {
    return when (element.getValueType()) {
        Int::class.java -> minimum
        Double::class.java -> maximum
        Float::class.java -> step
        Boolean::class.java -> hidden
        String::class.java -> defaultValue
        else -> throw UnsupportedOperationException("${element.getValueType().simpleName} is unsupported")
    }
}
