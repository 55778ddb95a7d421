/*
 * Holds the largest text size in points, 300, that TextFormatter.textSizePt accepts.
 */
package unnamed

object TextSizeLimit {
	val maxPt: Float = 300.0f
}
