/*
 * Declares a plugin with an empty companion object, so all of its behavior comes from BasePlugin.
 */
package com.evretor.workspace

import com.evretor.app.core.AppContext
import com.evretor.app.util.Build
import unnamed.BasePlugin

@Build(value = ["com.evretor.ide", "com.evretor.ide.java"])

class Workspace (appContext: AppContext) : BasePlugin(appContext) {

	companion object {
	}
}
