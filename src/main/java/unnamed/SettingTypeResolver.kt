/*
 * Maps a class to its SettingType; Int::class.java is the primitive int class, so boxed
 * java.lang.Integer falls through and throws.
 */
package unnamed

import com.evretor.settings.SettingType

fun toSettingType(c: Class<*>): SettingType {
    return when (c) {
        Int::class.java -> SettingType.INTEGER
        Double::class.java -> SettingType.DOUBLE
        Float::class.java -> SettingType.FLOAT
        Boolean::class.java -> SettingType.BOOLEAN
        String::class.java -> SettingType.STRING
        else -> throw UnsupportedOperationException("${c.name} is unsupported")
    }
}
