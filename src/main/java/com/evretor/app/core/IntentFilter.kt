package com.evretor.app.core

/**
 * Declares on IntentReceiver.receive which intents the receiver gets: an empty list matches
 * anything, paths are regular expressions matched against the whole uri path
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class IntentFilter(
	val actions: Array<String> = [],
	val schemes: Array<String> = [],
	val paths: Array<String> = [],
	val mimeTypes: Array<String> = []
)
