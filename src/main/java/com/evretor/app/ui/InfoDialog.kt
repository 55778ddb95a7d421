/*
 * Shows an HTML file in a web view inside a Dialog, with a checkbox that stops the dialog from
 * opening again for the same file. The choice is stored per file path in a preference store and
 * read in open().
 */
package com.evretor.app.ui

import android.webkit.WebView
import android.widget.CheckBox
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import java.io.File
import unnamed.PreferenceStore

class InfoDialog(appContext: AppContext, private val htmlFile: File) : Dialog(appContext) {
    private val infoView: WebView
    private val neverShowAgainCheckBox: CheckBox
    private val preferences: PreferenceStore

    init {
        title = "Info"
        // The content must be set before findViewById can find the web view and checkbox.
        setContent(R.layout.infodialog)
        setNegativeButtonText("Ok")
        infoView = findViewById(R.id.info_view) as WebView
        neverShowAgainCheckBox = findViewById(R.id.never_show_again_checkbox) as CheckBox
        infoView.loadUrl("file://" + htmlFile.getAbsolutePath())
        preferences = PreferenceStore(context, "infodialog")
    }

    private fun preferenceKey(): String {
        // The key includes the file path, so each file keeps its own setting.
        return "com.evretor.app.key.never_show_again_" + htmlFile.getPath()
    }

    override fun open() {
        if (preferences.getBoolean(preferenceKey(), false)) {
            return
        }
        super.open()
    }

    /**
     * Only the negative button, labelled Ok, saves the checkbox state; cancelling the dialog does
     * not save it.
     */
    override fun onNegativeButtonClicked() {
        super.onNegativeButtonClicked()
        preferences.putBoolean(preferenceKey(), neverShowAgainCheckBox.isChecked())
        preferences.apply()
    }
}
