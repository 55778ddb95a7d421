/*
 * Checks that the Android activity and service dialogs leave the package field empty when the
 * remembered folder is a Java source root (app/src/main/java). The folder is written to the
 * "application" preference store before any dialog opens. open() shows a dialog, runs pending
 * main-looper work and fetches it as the latest shown dialog.
 */
package com.evretor.templates.android

import android.app.AlertDialog
import android.widget.EditText
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class NewAndroidTemplatesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val appContext: AppContext = AppTestSupport.appContext(AppTestSupport.launch())

    /**
     * The parameter is the app's own Dialog type, not android.app.Dialog. ShadowDialog gives the
     * most recently shown dialog, so the looper is idled first.
     */
    private fun open(dialog: com.evretor.app.ui.Dialog): AlertDialog {
        dialog.open()
        AppTestSupport.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun theJavaSourceRootGivesNoPackageToTheActivityAndServiceDialogs() {
        val root = tmp.newFolder("app", "src", "main", "java")
        // The file manager remembers the last folder under this key, and the dialogs start there
        val preferences = PreferenceStore(appContext.getContext(), "application")
        preferences.putString("com.evretor.filemanager.key.current_file", root.path)
        // Committed before the dialogs are built, since each of them reads the folder when it
        // starts.
        preferences.commit()
        for (dialog in listOf(NewAndroidActivityDialog(appContext), NewAndroidServiceDialog(appContext)))
            assertEquals("", open(dialog).findViewById<EditText>(R.id.activity_package).text.toString())
    }
}
