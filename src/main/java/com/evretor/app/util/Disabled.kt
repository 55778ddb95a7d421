/*
 * Marker annotation with no members and no retention setting.
 */
package com.evretor.app.util

annotation class Disabled
