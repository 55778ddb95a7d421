/*
 * Preferences is AppActivity's name for PreferenceStore.
 */
package unnamed

typealias Preferences = PreferenceStore
