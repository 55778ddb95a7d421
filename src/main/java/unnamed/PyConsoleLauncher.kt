/*
 * A plugin with no members of its own beyond what BasePlugin provides.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.util.Build

@Build("com.evretor.pyconsole")
class PyConsoleLauncher(appContext: AppContext): BasePlugin(appContext) {
}
