/*
 * Opens a word processor window, shows its insert bar and clicks the image button. It then checks
 * that exactly one ImageSpan results, over offsets 0 to 1.
 */
package unnamed

import android.text.style.ImageSpan
import android.widget.ImageButton
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import com.evretor.office.InsertBar
import com.evretor.office.word.WordWindow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The word processor's insert bar. */
@RunWith(RobolectricTestRunner::class)
class AttributeIconInserterTest {

    @Test
    fun anImageInsertedAtTheEndOfTheTextIsShown() {
        val app = AppTestSupport.launch()
        val window = WordWindow()
        window.init(AppTestSupport.appContext(app))
        window.open()
        // Shows the insert bar, and idling lets it attach before it is searched for among the
        // activity's views.
        window.Insert(true)
        AppTestSupport.idle()
        // The bar is found by its type anywhere under the decor view.
        val bar = AppTestSupport.find(app.get().window.decorView, InsertBar::class.java)!!
        bar.findViewById<ImageButton>(R.id.insert_image_button).performClick()
        val text = bar.textView.text
        assertEquals(listOf(0 to 1), text.getSpans(0, text.length, ImageSpan::class.java).map { text.getSpanStart(it) to text.getSpanEnd(it) })
    }
}
