/*
 * Builds fresh OfficeDocument objects, each with its own new editable page.
 */
package unnamed

import android.text.Editable
import android.text.SpannableStringBuilder

object DocumentStore {
	// return empty document with one page
	fun create(): OfficeDocument {
		val list: List<Editable> = listOf(SpannableStringBuilder())
		return OfficeDocument(list)
	}
}
