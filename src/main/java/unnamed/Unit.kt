/*
 * Declares a singleton named UnitObject whose toString returns "kotlin.Unit" (named Unit, it hid
 * kotlin.Unit from every file of this package).
 */
package unnamed

/**
 * The type with only one value: the Unit object.
 */
object UnitObject {
    override public fun toString(): String = "kotlin.Unit"
}
