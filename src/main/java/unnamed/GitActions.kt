/*
 * Plugin whose UI action opens the repository clone dialog and returns true, tagged through @Build
 * for the two listed modules.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.git.CloneRepositoryDialog

@Build(value = ["com.evretor.ide", "com.evretor.ide.java"])
class GitActions(appContext: AppContext) : BasePlugin(appContext) {
    @UIAction
    fun CloneGitRepository(): Boolean {
        CloneRepositoryDialog(appContext).open()
        return true
    }
}
