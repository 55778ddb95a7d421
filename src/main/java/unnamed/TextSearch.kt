/*
 * Public helpers that locate whitespace or word-or-space characters from an index, each delegating
 * to SourceTextUtils.indexOfSkipping with a fixed regex.
 */
package unnamed

fun findWhitespace(index: Int, text: CharSequence) = text.indexOfWhitespace(index)

fun findWordOrSpaceChar(index: Int, text: CharSequence) = text.charOfWordOrSpace(index)

fun findWordOrSpace(index: Int, text: CharSequence) = text.indexOfWordOrSpace(index)

private fun CharSequence.indexOfWhitespace(index: Int) =
    SourceTextUtils.indexOfSkipping(start = index, text = this, pattern = "\\s".toRegex())

private fun CharSequence.indexOfWordOrSpace(index: Int) =
    SourceTextUtils.indexOfSkipping(start = index, text = this, pattern = "[\\w\\d-_\\s]".toRegex())

// Character at the found index, or null when nothing was found
private fun CharSequence.charOfWordOrSpace(i: Int): Char? {
  // An index of -1 means no match; any other index is read back as the character.
  val index = indexOfWordOrSpace(i)
  return if (index != -1) get(index) else null
}
