package unnamed

/**
 * Holds the fixed upper bound that RichTextFilter.setTextSize clamps to.
 */
object TextLimits {
	private var  maxTextSize:Float = 300f
	
	fun getMaxTextSize():Float {
		return maxTextSize
	}
}
