/*
 * A started service that does nothing; it cannot be bound, is not sticky, and AppContext.retain
 * and release start and stop it.
 */
package com.evretor.app.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AppService : Service() {
	
	override fun onBind(intent: Intent): IBinder? = null
	
	override fun onCreate() {}
	
	override fun onDestroy() {}
	
	override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int = START_NOT_STICKY
}
