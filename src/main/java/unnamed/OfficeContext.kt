/*
 * Bundles a TextFormatter and an AttributeIconInserter into one value.
 */
package unnamed

import com.evretor.office.TextFormatter

class OfficeContext(val formatter: TextFormatter, val inserter: AttributeIconInserter)
