/*
 * Supplies the StringListProvider list that OfficeLauncher searches when accepting intents.
 */
package unnamed

// registry for all the installed providers
object ProviderRegistry {
	fun getProviders(): List<StringListProvider> {
		return emptyList()
	}
}
