/*
 * Milliseconds of the monotonic clock, for measuring elapsed time (DimensionUtils.nowMillis).
 */
package unnamed

object Clock {
    fun timeMillis(): Long = DimensionUtils.nowMillis()
}
