/*
 * Declares a plugin built on BasePlugin, tagged by @Build with two identifiers, that holds only
 * one private string key in its companion.
 */
package com.evretor.projectmanager

import com.evretor.app.core.AppContext
import com.evretor.app.util.Build
import unnamed.BasePlugin

@Build(value = ["com.evretor.ide", "com.evretor.ide.java"])
class ProjectManager(appContext: AppContext) : BasePlugin(appContext) {

    companion object {

        private const val currentProjectKey = "com.evretor.projectmanager.key.current_project"
    }

}
