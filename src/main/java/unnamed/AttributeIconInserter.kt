/*
 * Places an attribute icon image span over one character at the cursor, or at offset 0 when the
 * text has no selection; onTextChanged does nothing.
 * insertImage and insertChart place the insert bar's image and chart icons the same way.
 */
package unnamed

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.ImageSpan
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R

typealias Inserter = AttributeIconInserter

class AttributeIconInserter {
	private var appContext:AppContext
	private var context:Context

	constructor(appContext:AppContext) {
		this.appContext = appContext
		context = appContext.getContext()
	}

	fun onTextChanged(text:Spannable) {
	}

	fun insertIcon(text:Spannable, resId:Int = R.drawable.ic_attribute_48dp) {
		var start = Selection.getSelectionStart(text)

		if (start == -1) {
			start = 0
		}

		// The span covers the existing character at start..start+1 and draws the icon in its
		// place; at the end of the text, where there is none, an object replacement character
		// is inserted for it.
		var end = start + 1
		if (end > text.length) (text as Editable).insert(start, "\uFFFC")
		var bitmap = FileUtils.loadBitmapFromResource(context, resId)
		var imageSpan = ImageSpan(context, bitmap)

		text.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
	}

	fun insertImage(text:Spannable) {
		insertIcon(text, R.drawable.ic_office_insert_image)
	}

	fun insertChart(text:Spannable) {
		insertIcon(text, R.drawable.ic_office_insert_chart)
	}


}
