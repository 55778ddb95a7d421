package com.evretor.app.core

import android.content.Intent

/**
* This is broadcast target similar to Android broadcast receiver. Use @IntentFilter
* to receive intent
*/
interface IntentReceiver {	
	@IntentFilter
	fun receive(intent:Intent ):Boolean}
