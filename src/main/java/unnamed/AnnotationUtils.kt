/*
 * Decides from annotations whether a method or class belongs in the current build, comparing Build
 * and BuildNot lists against one fixed package string.
 */
package unnamed

import com.evretor.app.util.Build
import com.evretor.app.util.BuildNot
import com.evretor.app.util.Debug
import com.evretor.app.util.Disabled
import java.lang.reflect.AnnotatedElement

val AnnotatedElement.isAvailable: Boolean
    get() {
        val disabledAnnotation = getAnnotation(Disabled::class.java)
        if (disabledAnnotation != null) {
            return false
        }
        val buildAnnotation = getAnnotation(Build::class.java)
        val buildNotAnnotation = getAnnotation(BuildNot::class.java)
        val debugOnlyAnnotation = getAnnotation(Debug::class.java)
        // A missing or empty Build list admits every build; BuildNot excludes only when present,
        // and an empty BuildNot list also excludes because isInList treats empty as a match; an
        // enabled Debug annotation excludes.
        return isInList("com.evretor.editor.java", buildAnnotation?.value) &&
                !(buildNotAnnotation != null && isInList(
                    "com.evretor.editor.java",
                    buildNotAnnotation.value
                )) &&
                !(debugOnlyAnnotation != null && debugOnlyAnnotation.enabled)
    }

fun Any.isAvailableFor(): Boolean {
    return javaClass.isAvailable
}

object AnnotationUtils {
    fun isAvailable(element: AnnotatedElement): Boolean = element.isAvailable

    fun isAvailableFor(o: Any): Boolean = o.isAvailableFor()
}

private fun isInList(o: Any, anArray: Array<out Any?>?): Boolean {
    if (anArray == null || anArray.isEmpty()) {
        return true
    }
    for (item in anArray) {
        if (o == item) {
            return true
        }
    }
    return false
}
