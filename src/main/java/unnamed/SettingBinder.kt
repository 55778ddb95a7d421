/*
 * Reads and writes values of @Setting-annotated members by reflection, using a "settings"
 * PreferenceStore keyed by dotted paths. applyAnnotatedSettings walks an object's fields and
 * one-argument methods. For each member it builds a path from the annotation path plus a label or
 * a humanized member name, loads the stored string, parses it by SettingType and injects the
 * result, falling back to the member's current value. applySettingObject instead pushes one
 * prepared SettingObject into the first matching field and the first matching method. Both recurse
 * into a Kotlin companion instance and then notify an OnSettingsAppliedListener, so a listening
 * companion is told before its outer object.
 */
package unnamed

import android.content.Context
import android.util.Log
import com.evretor.settings.OnSettingsAppliedListener
import com.evretor.settings.Setting
import com.evretor.settings.SettingObject
import com.evretor.settings.SettingType
import java.io.File
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Locale

object SettingBinder {

    @JvmStatic
    private val TAG = SettingsService::class.java.simpleName

    @JvmStatic
    fun applyAnnotatedSettings(context: Context, obj: Any) {
        val clazz = obj.javaClass
        // clazz.fields returns public members including inherited ones, and declaredFields returns
        // all of this class's own members. The union plus distinct() covers both without visiting
        // a public own field twice, but private inherited fields are never reached.
        for (field in (clazz.fields + clazz.declaredFields).distinct()) {
            if (field.isAvailable && field.getSetting() != null) {
                field.apply {
                    // readElementValue inside this call already makes the field accessible to read
                    // its current value as the default. Exceptions from set or invoke here are not
                    // caught and reach the caller, unlike in applySettingObject.
                    val value = loadElementSetting(context, field, obj)
                    setAccessibleFlag(true)
                    set(obj, value)
                }
            }
        }
        for (method in (clazz.methods + clazz.declaredMethods).distinct()) {
            if (method.isAvailable && method.getSetting() != null) {
                method.apply {
                    val value = loadElementSetting(context, method, obj)
                    setAccessibleFlag(true)
                    // Methods are used as setters: the loaded value is passed as their single
                    // argument, matching getValueType's use of parameterTypes[0].
                    invoke(obj, value)
                }
            }
        }
        // The companion is a separate instance, so its annotated members get their own pass with
        // the same context.
        val companion = clazz.getCompanionInstance()
        if (companion != null) {
            applyAnnotatedSettings(context, companion)
        }
        (obj as? OnSettingsAppliedListener)?.onSettingsApplied()
    }


    @JvmStatic
    fun applySettingObject(setting: SettingObject, obj: Any) {
        val clazz = obj.javaClass
        for (field in (clazz.fields + clazz.declaredFields).distinct()) {
            // matchesElement decides which member takes the value. The break means only the first
            // match in iteration order is set, and a failure is logged rather than thrown.
            if (setting.matchesElement(field)) {
                try {
                    field.setAccessibleFlag(true)
                    field.set(obj, setting.loadValue())
                } catch (e: Exception) {
                    Log.e(TAG, "Couldn't set ${setting.loadValue()} on $field", e)
                }
                break
            }
        }
        for (method in (clazz.methods + clazz.declaredMethods).distinct()) {
            if (setting.matchesElement(method)) {
                try {
                    method.setAccessibleFlag(true)
                    method.invoke(obj, setting.loadValue())
                } catch (e: Exception) {
                    Log.e(TAG, "Couldn't set ${setting.loadValue()} on $method", e)
                }
                break
            }
        }
        // Same lookup as getCompanionInstance, reached through the object rather than its class.
        val companion = obj.getCompanionInstanceOf()
        if (companion != null) {
            applySettingObject(setting, companion)
        }
        (obj as? OnSettingsAppliedListener)?.onSettingsApplied()
    }

    @JvmStatic
    fun loadElementSetting(
        context: Context, element: AnnotatedElement, obj: Any?
    ): Any {
        // Inside this object, loadElementSetting is only called after getSetting() was checked, so
        // this throw is reached only from other callers.
        val setting = element.getSetting() ?:
        throw IllegalArgumentException("$element is not a setting")

        // load saved value or default applied value
        val value = getSettingValue(
            context = context,
            path = "${setting.path}.${element.getSettingName()}",
            type = toSettingType(element.getValueType()),
            defaultValue = element.readElementValue(obj)
        )
        // Example: annotation path "editor" on a field fontSize with no label gives the key
        // "editor.Font size". A missing key, or a string that fails to parse, yields the field's
        // current value.
        return value
    }

    @JvmStatic
    fun loadSettingValue(context: Context, setting: SettingObject): Any? {
        // Without a type or a value the SettingObject can't be looked up, so null is returned
        // before the store is touched.
        val value = setting.settingType ?: return null
        val default = setting.settingValue ?: return null
        val saved = getSettingValue(
            context = context,
            path = setting.path,
            type = value,
            defaultValue = default
        )
        return saved
    }




    /**
     * A new PreferenceStore named "settings" is built on every call. A parse result of null falls
     * through ?: to defaultValue, just like a missing key.
     */
    @JvmStatic
    fun getSettingValue(
        context: Context, path: String,
        type: SettingType, defaultValue: Any,
    ) = PreferenceStore(context, "settings")
            .getString(path, null)?.let { parseSettingValue(it, type) } ?: defaultValue


    @JvmStatic
    fun Class<*>.getCompanionInstance(): Any? {
        for (e in declaredFields) {
            // Matches on the simple type name only, so it finds a companion named Companion;
            // e[null] reads the static field that holds the instance.
            if (e.type.simpleName == "Companion") return e[null]
        }
        return null
    }

    @JvmStatic fun Any.getCompanionInstanceOf(): Any? = this.javaClass.getCompanionInstance()

    @JvmStatic
    fun AnnotatedElement.getSetting(): Setting? = getAnnotation(Setting::class.java)

    @JvmStatic
    fun AnnotatedElement.getValueType(): Class<*> = when (this) {
        is Field -> type
        is Method -> parameterTypes[0]
        else -> throw UnsupportedOperationException("${javaClass.simpleName} is unsupported")
    }

    @JvmStatic
    fun AnnotatedElement.getSettingName(): String {
        // The !! requires the element to be annotated; a non-empty label takes the place of the
        // member name.
        val name = getSetting()!!.label
        if (name.isNotEmpty()) {
            return name
        }
        val title = when (this) {
            is Field -> this.name
            is Method -> this.name
            else -> throw UnsupportedOperationException("${javaClass.simpleName} is unsupported")
        }
        return title.humanize()
    }

    @JvmStatic
    fun AnnotatedElement.readElementValue(obj: Any?): Any {
        // A field's non-null current value is used first; for methods, or when reading fails or
        // gives null, the default comes from Setting.readValue.
        return readReflectiveValue(obj) ?: getSetting()!!.readValue(this)
    }

    @JvmStatic
    fun AnnotatedElement.setAccessibleFlag(boolean: Boolean) {
        when (this) {
            is Field -> isAccessible = boolean
            is Method -> isAccessible = boolean
            else -> throw UnsupportedOperationException("${javaClass.simpleName} is unsupported")
        }
    }

    @JvmStatic
    fun parseSettingValue(value: String, type: SettingType): Any? {
        // Every failure, including an unparsable number or the else branch, is caught and turns
        // into null, which getSettingValue replaces with the default. COLOR is read as a decimal
        // int, the same as INTEGER.
        return try {
            when(type) {
                SettingType.STRING -> value
                SettingType.INTEGER -> Integer.parseInt(value)
                SettingType.FLOAT -> java.lang.Float.parseFloat(value)
                SettingType.DOUBLE -> java.lang.Double.parseDouble(value)
                SettingType.BOOLEAN -> java.lang.Boolean.parseBoolean(value)
                SettingType.FILE -> File(value)
                SettingType.COLOR -> Integer.parseInt(value)
                else -> throw IllegalArgumentException("Illegal type passed $type")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun AnnotatedElement.readReflectiveValue(obj: Any?): Any? {
        // Accessibility is set before the read so private fields can be read; any exception during
        // the read gives null.
        setAccessibleFlag(true)
        return try {
            when (this) {
                is Field -> this[obj]
                is Method -> null
                else -> throw UnsupportedOperationException("${javaClass.simpleName} is unsupported")
            }
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    private fun String.humanize(): String {
        var name = this
        // Only a leading "set" is dropped, so "setTabWidth" becomes "TabWidth" and then "Tab
        // width".
        if (name.indexOf("set") == 0) {
            name = name.substring(3)
        }
        // Names with underscores are lowercased whole and split on '_', e.g. "MAX_LINES" becomes
        // "max lines" and then "Max lines". Otherwise each uppercase letter after the first starts
        // a new lowercase word, e.g. "fontSize" becomes "Font size".
        if (name.contains('_')) {
            name = name.lowercase(Locale.getDefault()).replace('_', ' ')
        } else {
            val humanized = StringBuilder()
            name.forEachIndexed { i, ch ->
                if (i > 0 && Character.isUpperCase(ch)) {
                    humanized.append(" ").append(Character.toLowerCase(ch))
                } else {
                    humanized.append(ch)
                }
            }
            name = humanized.toString()
        }
        return name.replaceFirstChar { if (it.isLowerCase()) it.uppercase(Locale.getDefault()) else it.toString() }
    }

}
