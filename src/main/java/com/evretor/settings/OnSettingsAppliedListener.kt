/*
 * Callback interface with one no-argument method for reacting once settings have been applied.
 */
package com.evretor.settings

interface OnSettingsAppliedListener {

    fun onSettingsApplied()
}
