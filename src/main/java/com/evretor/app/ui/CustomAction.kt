/*
 * Declares a runtime-retained function annotation with an optional path, empty by default.
 */
package com.evretor.app.ui

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class CustomAction(val path: String = "")
