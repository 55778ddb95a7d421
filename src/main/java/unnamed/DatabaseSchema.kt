/*
 * Names of the tables and columns of the Java index database, with its schema version. Class rows
 * have their own set of columns. Constructors, fields and methods share BaseTable's parent and
 * deprecated columns, and timestamps pair a file with a time.
 */
package unnamed

object DatabaseSchema {

    val schemaVersion = 5

    /**
     * Another name for ClassTable; both reach the same object.
     */
    val ClassEntry = ClassTable

    object ClassTable {
        val classesTable = "classes"
        val parentColumn = "parent"
        val nameColumn = "name"
        val modifiersColumn = "modifiers"
        val typeParamsColumn = "type_params"
        val superClassColumn = "super_class"
        val interfacesColumn = "interfaces"
        val docColumn = "doc"
        val deprecatedColumn = "deprecated"
        val fileColumn = "file"
    }

    open class BaseTable {
        val kind = "class"
        val deprecated = "deprecated"
        /**
         * Takes kind's value, so the parent column of the constructor, field and method tables is
         * called "class", unlike the "parent" column of ClassTable.
         */
        val parentColumn = kind
        val deprecatedColumn = deprecated
    }

    object ConstructorTable : BaseTable() {
        val constructorsTable = "constructors"
        val modifiersColumn = "modifiers"
        val typeParamsColumn = "type_params"
        val parametersColumn = "parameters"
        val docColumn = "doc"
    }

    object FieldTable : BaseTable() {
        val fieldsTable = "fields"
        val nameColumn = "name"
        val modifiersColumn = "modifiers"
        val typeColumn = "type"
        val docColumn = "doc"
    }

    object MethodTable : BaseTable() {
        val methodsTable = "methods"
        val nameColumn = "name"
        val modifiersColumn = "modifiers"
        val typeParamsColumn = "type_params"
        val returnTypeColumn = "return_type"
        val parametersColumn = "parameters"
        val docColumn = "doc"
    }

    object TimestampTable {
        val timestampsTable = "timestamps"
        val fileColumn = "file"
        val timeColumn = "time"
    }
}
