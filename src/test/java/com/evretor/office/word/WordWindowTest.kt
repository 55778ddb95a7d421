/*
 * Opens a WordWindow in the launched app and builds a PageView on it from a
 * SpannableStringBuilder. It then reads the page_content OfficeTextView to check that the page
 * shows that text.
 */
package com.evretor.office.word

import android.text.SpannableStringBuilder
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import com.evretor.office.OfficeTextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordWindowTest {

    @Test
    fun aPageShowsItsText() {
        val window = WordWindow().also { it.init(AppTestSupport.appContext(AppTestSupport.launch())); it.open() }
        val page = PageView(window, SpannableStringBuilder("First page"))
        assertEquals("First page", page.findViewById<OfficeTextView>(R.id.page_content).text.toString())
    }
}
