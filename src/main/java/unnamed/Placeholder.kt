/*
 * Declares Placeholder, a singleton object with no members or behaviour.
 */
package unnamed

object Placeholder
