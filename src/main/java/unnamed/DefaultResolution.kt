/*
 * Holds a single shared default dots-per-inch value of 300.
 */
package unnamed

object DefaultResolution {
	val dpi: Float = 300.0f
}
