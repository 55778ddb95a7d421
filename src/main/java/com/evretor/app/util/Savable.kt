/*
 * Contract for objects that report whether they are saved.
 */
package com.evretor.app.util

interface Savable {
	fun isSaved(): Boolean
}
