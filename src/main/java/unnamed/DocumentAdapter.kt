/*
 * Wraps each page Editable in a PageView once, at construction, and serves those views by position
 * to a list widget. Pages added to the source list later are not shown; getView ignores
 * convertView and returns the prebuilt view, and item ids equal positions.
 */
package unnamed

import android.content.Context
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.evretor.app.core.AppContext
import com.evretor.office.OfficeWindow
import com.evretor.office.word.PageView

class DocumentAdapter(window: OfficeWindow, pages: List<Editable>) : BaseAdapter() {

	private val window: OfficeWindow = window
	private val appContext: AppContext
	private val context: Context
	private val pageViews: List<PageView>

	init {
		appContext = window.appContext
		context = window.context

		val list = ArrayList<PageView>()
		for (page in pages) {
			val pageView = PageView(window, page)
			list.add(pageView)
		}
		pageViews = list
	}

	override fun getCount(): Int {
		return pageViews.size
	}

	override fun getItem(index: Int): Any? {
		return null
	}

	override fun getItemId(index: Int): Long {
		return index.toLong()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		return pageViews[position]
	}
}
