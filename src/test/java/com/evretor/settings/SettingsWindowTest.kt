/*
 * Checks, under Robolectric, that the settings window opened from the main window's Settings
 * action saves each edit to the "settings" shared preferences and applies it to the running app.
 * allViews flattens the window's view tree so that controls can be found by their text. A checkbox
 * click is checked both in storage and in FileManager's flag. A colour swatch is then driven
 * through the picker dialog, and the colour it saves is checked.
 */
package com.evretor.settings

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import com.evretor.filemanager.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsWindowTest {

    /**
     * Walks depth-first, parent before its children, so a view that is not a group gives a
     * one-element list.
     */
    private fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

    @Test
    fun settingsWindowStoresEditsAndPushesThemIntoServicesIncludingColoursThroughThePicker() {
        val appContext = AppTestSupport.appContext(AppTestSupport.launch())
        appContext.windowManager.actions.first { it.label == "Settings" }.performClick(View(appContext.context))
        val views = allViews(appContext.findWindow(SettingsWindow::class.java)!!.content)
        // Values are stored as strings under keys made of the section, a dot, then the setting's
        // label, as the asserts below read them.
        val stored = appContext.context.getSharedPreferences("settings", 0)

        views.filterIsInstance<CheckBox>().first { it.text == "Show hidden files" }.performClick()
        assertEquals("true", stored.getString("File manager.Show hidden files", null))
        assertTrue(FileManager.SHOW_HIDDEN_FILES)

        // Colours: the swatch next to the label opens the ColorPickerDialog
        val label = views.filterIsInstance<TextView>().first { it.text == "Keywords" }
        (label.parent as ViewGroup).getChildAt(1).performClick()
        // Lets the picker dialog show, so that it is the latest alert dialog when fetched.
        AppTestSupport.idle()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        picker.findViewById<SeekBar>(R.id.red_controller).progress = 255
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only the key's suffix is matched, so the section in front of it does not matter, and
        // exactly one key may match. The colour is stored as the decimal string of its ARGB int,
        // not as hex.
        val keywords = stored.all.filterKeys { it.endsWith(".Keywords") }.values
        assertEquals(listOf(Color.argb(255, 255, 0, 0x80).toString()), keywords.toList())
    }
}
