/*
 * Adds a UI action that shows the log window and reports that window class through
 * getWindowClasses.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.app.util.Debug
import com.evretor.logcat.LogcatWindow

@Build(value = ["com.evretor.ide", "com.evretor.ide.java"]) @Debug(enabled=true) class LogcatAction : BasePlugin {
	@UIAction (label="Logcat", path="Show") fun Show():Boolean {
		// An open window is removed and then opened again as the same instance, so the action
		// never creates a second log window.
		var window:LogcatWindow? = appContext.getWindowManager().findWindow(LogcatWindow::class.java)
		
		if (window != null) {
			appContext.getWindowManager().removeWindow(window)
		} else {
			window = LogcatWindow()
			window.init(appContext)
		}
		window.open()
		return true
	}

	constructor(appContext:AppContext) : super(appContext)
		
	override fun getWindowClasses():List<Class<*>> {
		return listOf(LogcatWindow::class.java)
	}
	
}
