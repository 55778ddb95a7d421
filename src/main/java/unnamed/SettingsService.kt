/*
 * Gathers every service's settings into one SettingObject and pushes each change back into
 * services and initialized windows. Annotated settings are applied at construction, loading is
 * deferred to app start, and the Settings action refuses to open until that loading finishes.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.settings.SettingObject
import com.evretor.settings.SettingsWindow

class SettingsService(appContext: AppContext) : BasePlugin(appContext), SettingObject.OnSettingChangedListener {

	/**
	 * This data structure holds the settings of all services
	 */
	val settingObject: SettingObject = SettingObject(context)

	// stays true until the settings have been loaded
	private var loaded = true

	private val storage: PreferenceStore = PreferenceStore(context, "settings")

	init {
		// A copy, so the start callback walks the same services that were set up here.
		val services = ArrayList(appContext.getServices())

		// first create settings in annotated fields
		for (service in services) {
			SettingBinder.applyAnnotatedSettings(context, service)
		}

		// Deferred to app start; the listener is attached before any values are loaded.
		AppContext.addInitializer {
			settingObject.setListener(this)

			for (service in services) {
				if (AnnotationUtils.isAvailableFor(service)) {
					settingObject.loadFromObject(service)

					for (nestedClass in service.getWindowClasses()) {
						settingObject.loadFromClass(nestedClass)
					}
				}
			}

			// Passing false marks loading as finished, which lets the Settings action open a
			// window.
			setLoaded(false)

			// Nothing to set: the menu leaves Settings out
			if (!settingObject.hasSubSettings()) {
				appContext.windowManager.addHiddenLabel("Settings")
			}
		}
	}

	fun setLoaded(loaded: Boolean) {
		this.loaded = loaded
	}

	override fun getWindowClasses(): List<Class<*>> {
		return emptyList()
	}

	fun getSetting(path: String): Any? {
		// Returns null for an unknown path; callers cast the value to the type they expect.
		val setting = settingObject.findByPath(path)
		if (setting != null) {
			return setting.loadValue()
		}
		return null
	}

	override fun onSettingChanged(setting: SettingObject) {
		for (node in appContext.getServices()) {
			SettingBinder.applySettingObject(setting, node)
		}

		// only windows that are already initialized get the change
		val initializedWindows = ArrayList<Window>()

		for (win in appContext.getWindows()) {
			if (win.isInitialized()) {
				initializedWindows.add(win)
			}
		}

		for (win in initializedWindows) {
			SettingBinder.applySettingObject(setting, win)
		}
	}

	@UIAction(priority = -3)
	fun Settings(): Boolean {
		if (loaded) {
			ToastUtils.showToast(context, "Settings are loading")
			return false
		}

		// At most one SettingsWindow is created; a repeat request reopens the existing one.
		val window = appContext.findWindow(SettingsWindow::class.java)
		if (window != null) {
			ToastUtils.showToast(context, "Settings is already open.")
			window.open()
			return true
		}

		val settingsWindow = SettingsWindow()
		settingsWindow.init(appContext)
		settingsWindow.open()
		return true
	}
}
