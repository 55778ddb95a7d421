/*
 * The trigger position that stands before the start of the text (completion of the first word).
 * It differs from -1, which means "no trigger".
 */
package unnamed

object EditorConstants {
    const val MAX_INDEX = -2

    fun nothing() = MAX_INDEX

    fun startIndex() = MAX_INDEX
}

const val UNDER = EditorConstants.MAX_INDEX
