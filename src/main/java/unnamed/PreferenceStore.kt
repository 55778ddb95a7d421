/*
 * Wraps one private SharedPreferences file with a single Editor created up front and reused by
 * every put call.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * The lint suppression covers calling edit() without an immediate commit.
 */
class PreferenceStore @SuppressLint("CommitPrefEdits") constructor(context: Context, name: String) {
    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val editor: SharedPreferences.Editor = preferences.edit()

    /**
     * Puts stay pending in that editor and the get methods do not see them until commit
     * (synchronous, returns success) or apply (asynchronous) writes them.
     */
    fun commit(): Boolean = editor.commit()

    fun apply() = editor.apply()

    fun putString(key: String, value: String?) {
        editor.putString(key, value)
    }

    fun getString(key: String, default: String?): String? = preferences.getString(key, default)

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value)
    }

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
    }

    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun putLong(key: String, value: Long) {
        editor.putLong(key, value)
    }

    /**
     * Puts by the value's runtime type; other values are stored as their string.
     */
    fun put(key: String, value: Any?) {
        when (value) {
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value?.toString())
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = (preferences.all[key] as T?) ?: default
}
