/*
 * Declares a singleton named Unit in this package whose toString returns "kotlin.Unit".
 */
package unnamed

/**
 * The type with only one value: the Unit object.
 */
object Unit {
    override public fun toString(): String = "kotlin.Unit"
}
