/*
 * Multidex application whose onCreate returns early outside the main process; no code follows that
 * check.
 */
package com.evretor.app.core

import android.support.multidex.MultiDexApplication
import unnamed.ProcessHelper

class Application : MultiDexApplication() {
	
	override fun onCreate() {
		super.onCreate()
		if (!ProcessHelper.isMainProcess(this)) return
	}
}
