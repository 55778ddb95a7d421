/*
 * Drives ConfirmationDialog and InfoDialog through the shadow of the latest AlertDialog.
 * Confirming must run the listener and close the dialog. A checked never-show-again box must keep
 * a later InfoDialog for the same page closed.
 */
package com.evretor.app.ui

import android.app.AlertDialog
import android.widget.CheckBox
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    @Test
    fun confirmationRunsItsListenerAndInfoDialogCanBeToldNeverToShowAgain() {
        val appContext = AppTestSupport.appContext(AppTestSupport.launch())
        var confirmed = false
        val confirmation = ConfirmationDialog(appContext)
        confirmation.setMessage("Delete?")
        confirmation.setOnConfirmedListener { confirmed = true }
        confirmation.open()
        // idle() lets the dialog show; until then its buttons have no click listeners.
        AppTestSupport.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(confirmed)
        assertFalse(confirmation.isOpen())

        val page = File(AppContext.workspacePath, "text/about.html")
        InfoDialog(appContext, page).open()
        AppTestSupport.idle()
        val info = ShadowAlertDialog.getLatestAlertDialog()
        // The box is checked and the dialog dismissed with the negative button; the next
        // InfoDialog for the same file must then stay closed after open().
        info.findViewById<CheckBox>(R.id.never_show_again_checkbox).isChecked = true
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val again = InfoDialog(appContext, page)
        again.open()
        assertFalse(again.isOpen())
    }
}
