/*
 * Start and end pair. Equality and hashing combine both fields.
 */
package unnamed

data class Position(
	val start:Int,
	val end:Int
) {
	/**
	 * Two positions are equal only when both start and end match.
	 */
	override fun equals(other: Any?): Boolean {
		if (other === this) return true;
		if (other !is Position) return false;
		return (
			start == other.start &&
			end == other.end
			);
	}

	override fun hashCode(): Int {
		var result = start;
		result = 31 * result + end;
		return result;
	}
}
