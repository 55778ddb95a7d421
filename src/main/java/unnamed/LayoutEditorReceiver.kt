/*
 * Handles file view and edit intents by opening Android layout XML files in a layout editor
 * window. A file qualifies when its parent folder name contains "layout", that folder sits in a
 * folder named "res", and its extension is "xml". Otherwise receive returns false. If the file is
 * already open, it only shows a toast, and true is returned in both cases.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.util.Build
import com.evretor.app.util.Disabled
import com.evretor.layouteditor.LayoutEditorWindow
import android.content.Intent
import java.io.File

@Build(value = ["com.example.ide", "com.example.ide.java"])
@Disabled
class LayoutEditorReceiver(appContext: AppContext) : BasePlugin(appContext), IntentReceiver {

    @IntentFilter(schemes = ["file"], actions = arrayOf("android.intent.action.VIEW", "android.intent.action.EDIT"))
    override fun receive(intent: Intent): Boolean {
        val data = intent.data
        if (data != null) {
            val file = File(data.path)
            if (file.parentFile != null && file.parentFile != null && file.parentFile.name != null && file.parentFile.name.contains(
                    "layout"
                ) && file.parentFile.parentFile != null && file.parentFile.parentFile.name
                == "res"
            ) {
                if (file.extension != "xml") {
                    return false
                }
                // File equality compares path names, so the same file reached through a different
                // path string is not detected as already open.
                for (tab in appContext.windowManager.windows)
                    if (tab is LayoutEditorWindow && tab.file == file) {
                        ToastUtils.showToast(context, "Already open")
                        return true
                    }
                val window = LayoutEditorWindow(file)
                window.init(appContext)
                window.open()
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }
}
