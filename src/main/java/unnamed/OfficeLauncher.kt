/*
 * Accepts view and edit intents only when some registered StringListProvider lists the display
 * name of the intent's data URI, and offers menu actions that start new office files. receive
 * keeps no state: it gets the name through ToastUtils, then scans ProviderRegistry's providers in
 * order. NewDocument builds a WordWindow, binds it to appContext and opens it.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.office.word.WordWindow

@Build(value = arrayOf(
		"com.evretor.ide",
		"com.evretor.office",
		"com.evretor.office.word",
		"com.evretor.office.calc",
		"com.evretor.office.impress"))
class OfficeLauncher(appContext: AppContext) : BasePlugin(appContext), IntentReceiver {

	@IntentFilter(actions = arrayOf(Intent.ACTION_VIEW, Intent.ACTION_EDIT))
	override fun receive(intent: Intent): Boolean {
		// An intent without a data URI throws NullPointerException here rather than returning
		// false.
		val uri: Uri = intent.data!!
		val name = ToastUtils.getDisplayName(context, uri)
		// the intent is accepted when any provider lists the file's name
		var sameProvider: StringListProvider? = null
		// Stops at the first match; with no providers, sameProvider stays null and the intent is
		// refused.
		for (provider in ProviderRegistry.getProviders()) {
			val names = provider.getAllStrings()
			if (names.contains(name)) {
				sameProvider = provider
				break
			}
		}

		return sameProvider != null
	}

	@Build("com.evretor.ide", "com.evretor.office", "com.evretor.office.word")
	@UIAction(priority = 1, path = "New", label = "Document")
	fun NewDocument(): Boolean {
		val window = WordWindow()
		window.init(appContext)
		window.open()
		return true
	}

	@Build("com.evretor.ide", "com.evretor.office", "com.evretor.office.calc")
	@UIAction(priority = 2, path = "New", label = "Spread Sheet")
	fun NewSpreadSheet(): Boolean {
		return true
	}

	@Build("com.evretor.ide", "com.evretor.office", "com.evretor.office.impress")
	@UIAction(priority = 3, path = "New", label = "Presentation")
	fun NewPresentation(): Boolean {
		return true
	}
}
