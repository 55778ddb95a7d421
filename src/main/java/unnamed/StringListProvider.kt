/*
 * Joins three subclass-supplied lists into one, in primary, secondary, tertiary order, keeping
 * duplicates and refetching all three on each call.
 */
package unnamed

abstract class StringListProvider {
	fun getAllStrings(): List<String> {
		val list1 = getPrimaryList()
		val list2 = getSecondaryList()
		val list3 = getTertiaryList()
		return list1 + list2 + list3
	}

	abstract fun getPrimaryList(): List<String>
	abstract fun getSecondaryList(): List<String>
	abstract fun getTertiaryList(): List<String>
}
