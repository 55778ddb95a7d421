/*
 * Copies the pages at construction; getPageRefs hands out that internal list itself.
 */
package unnamed

import android.text.Editable

class OfficeDocument(pages: List<Editable>) {

	private val pages: ArrayList<Editable> = ArrayList()

	init {
		this.pages.addAll(pages)
	}

	fun getPageRefs(): ArrayList<Editable> {
		return pages
	}
}
