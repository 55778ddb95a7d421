/*
 * Attaches copies of highlight spans to text and turns spans into HighlightMatch ranges, either
 * one per span or grouped by PatternDelimiter, for lookup with matchAt.
 */
package unnamed

import android.text.Spannable

fun applyHighlight(highlight: Highlight, start: Int, end: Int, text: Spannable) {
	applyCopy(highlight, start, end, text)
}

private fun applyCopy(highlight: Highlight, start: Int, end: Int, text: Spannable) {
	Highlight(highlight).apply(text, start, end)
}

fun matchAt(
	matches: Collection<HighlightMatch>,
	idx: Int
): HighlightMatch? {
	var nearest: HighlightMatch? = null
	for (match in matches) {
		if (!match.findFrom(idx)) {
			continue
		}
		val st: Int = match.start
		val sp: Int = match.end
		if (st == -1 || st == sp) {
			continue
		}
		// && binds tighter than ||, so the earliest start wins and an equal start goes to the
		// later end, e.g. 5..20 and 5..30 both holding 10 give 5..30.
		if (nearest == null
				|| st < nearest.start || st == nearest.start
				&& sp > nearest.end
		) {
			nearest = match
		}
	}
	return nearest
}

fun toMatches(
	highlights: Collection<Highlight>,
	text: Spannable
): Collection<HighlightMatch> {
	return highlights.map { highlight -> PatternHighlight(highlight, text) }
}

fun groupMatches(
	highlights: Map<Highlight, PatternDelimiter>,
	text: Spannable
): Collection<HighlightMatch> {
	// Each delimiter value gets a DelimitedHighlight built from all keys mapped to an equal
	// delimiter.
	return valuesOf(highlights).map { delim ->
		val matches: List<Highlight> =
			highlights.keys.filter { match -> highlights[match] == delim }
		DelimitedHighlight(matches, delim, text)
	}
}

fun valuesOf(highlights: Map<Highlight, PatternDelimiter>): List<PatternDelimiter> {
	return highlights.values.toList()
}
