/*
 * Declares a runtime-retained function annotation with an optional string value, empty by default.
 */
package com.evretor.app.ui

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class CustomAction(val value: String = "")
