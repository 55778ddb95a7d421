/*
 * Loads CSS completion entries from a read-only SQLite index: properties, values, colors,
 * pseudo-classes, pseudo-elements and at-rules. The database is opened once, on first use, and
 * every loader shares it. Each loader queries one table sorted by name and turns each row into a
 * completion object. On any exception a loader prints the stack trace and returns an empty list.
 * getValues loads all properties first, so each value row can point to its property object. A few
 * helpers sit alongside: one detects whether a position is inside a declaration block, one
 * supplies the default completions, and one looks up drawables.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase

import com.evretor.app.core.AppContext
import com.evretor.lang.Completion

/**
 * The open happens on the first access to db from any loader, and the same handle is reused after
 * that.
 */
private val db: SQLiteDatabase by lazy {
    SQLiteDatabase.openDatabase(
        "${AppContext.dataPath}/var/index/web/css.index",
        null,
        SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.CREATE_IF_NECESSARY
    )
}

fun getProperties(): List<CssPropertyCompletion> = try {
    db.query("properties", null, null, null, null, null, "name ASC").use { cursor ->
        val result = ArrayList<CssPropertyCompletion>()
        // A missing column gives -1 here, and reading that index fails, so the whole call ends in
        // the empty-list fallback.
        val nameIndex = cursor.getColumnIndex("name")
        val descIndex = cursor.getColumnIndex("desc")
        while (cursor.moveToNext()) {
            val name = cursor.getString(nameIndex)
            val desc = cursor.getString(descIndex)
            result += CssPropertyCompletion(name, desc)
        }
        result
    }
} catch (e: Exception) {
    e.printStackTrace()
    emptyList()
}

fun getValues(): List<CssValueCompletion> = try {
    val properties = getProperties()
    // The table name is quoted because VALUES is an SQL keyword.
    db.query("\'values\'", null, null, null, null, null, "name ASC")
        .use { cursor ->
            val result = ArrayList<CssValueCompletion>()
            val nameIndex = cursor.getColumnIndex("name")
            val descIndex = cursor.getColumnIndex("desc")
            val propertyIndex = cursor.getColumnIndex("property")
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameIndex)
                val desc = cursor.getString(descIndex)
                val propertyName = cursor.getString(propertyIndex)
                // This is a linear search over all properties for each value row. If a row names a
                // property that is not in the properties table, !! throws, and the whole result
                // becomes an empty list.
                val property = properties.firstOrNull {
                    it.name == propertyName
                }!!
                result += CssValueCompletion(name, desc, property)
            }
            result
        }
} catch (e: Exception) {
    e.printStackTrace()
    emptyList()
}

fun getColors(): List<CssColorCompletion> = try {
    db.query("\'colors\'", null, null, null, null, null, "name ASC").use { cursor ->
        val result = ArrayList<CssColorCompletion>()
        val nameIndex = cursor.getColumnIndex("name")
        val valueIndex = cursor.getColumnIndex("value")
        while (cursor.moveToNext()) {
            val name = cursor.getString(nameIndex)
            // The value is parsed through Long and then truncated, so an eight-digit hex such as
            // FF000000 (4278190080) becomes the Int -16777216. Parsing it straight to Int would
            // overflow.
            val color = java.lang.Long.parseLong(
                cursor.getString(valueIndex), 16
            ).toInt()
            result += CssColorCompletion(name, color)
        }
        result
    }
} catch (e: Exception) {
    e.printStackTrace()
    emptyList()
}

fun getPseudoClasses(): List<CssPseudoClassCompletion> = try {
    db.query("pseudo_classes", null, null, null, null, null, "name ASC").use { cursor ->
        val result = ArrayList<CssPseudoClassCompletion>()
        val nameIndex = cursor.getColumnIndex("name")
        val descIndex = cursor.getColumnIndex("desc")
        while (cursor.moveToNext()) {
            val name = cursor.getString(nameIndex)
            val desc = cursor.getString(descIndex)
            result += CssPseudoClassCompletion(name, desc)
        }
        result
    }
} catch (e: Exception) {
    e.printStackTrace()
    emptyList()
}

fun getPseudoElements(): List<CssPseudoElementCompletion> = try {
    db.query("pseudo_elements", null, null, null, null, null, "name ASC").use { cursor ->
        val result = ArrayList<CssPseudoElementCompletion>()
        val nameIndex = cursor.getColumnIndex("name")
        val descIndex = cursor.getColumnIndex("desc")
        while (cursor.moveToNext()) {
            val name = cursor.getString(nameIndex)
            val desc = cursor.getString(descIndex)
            result += CssPseudoElementCompletion(name, desc)
        }
        result
    }
} catch (e: Exception) {
    e.printStackTrace()
    emptyList()
}

fun getAtRules(): List<CssAtRuleCompletion> = try {
    db.query("at_rules", null, null, null, null, null, "name ASC").use { cursor ->
        val result = ArrayList<CssAtRuleCompletion>()
        val nameIndex = cursor.getColumnIndex("name")
        val descIndex = cursor.getColumnIndex("desc")
        while (cursor.moveToNext()) {
            val name = cursor.getString(nameIndex)
            val desc = cursor.getString(descIndex)
            result += CssAtRuleCompletion(name, desc)
        }
        result
    }
} catch (e: Exception) {
    e.printStackTrace()
    emptyList()
}

// Where a selector starts: the element names
fun defaultCssCompletions(): List<Completion> = BracketCompletions.allItems

// True when the nearest brace at or before pos opens a block: pos is among declarations
fun isInCssBlock(pos: Int, text: CharSequence): Boolean {
    // The scan starts at pos itself, so pos must be below text.length. For example, with "a{b" and
    // pos 2 it checks 'b', then finds '{' at index 1 and returns true.
    for (i in pos downTo 0) {
        if (text[i] == '{') return true
        if (text[i] == '}') return false
    }
    // This is reached only when there is no brace at or before pos.
    return false
}

object CssCompletions {
    /**
     * Each access runs the query again, because nothing is cached.
     */
    val atRules: List<CSSAtRuleCompletion> get() = getAtRules()
}

typealias CssColorCompletion = CSSColorCompletion

typealias CssAtRuleCompletion = CSSAtRuleCompletion

// Drawables by id, for the completion views
fun getDrawable(context: android.content.Context, id: Int) = ToastUtils.getDrawableById(context, id)
