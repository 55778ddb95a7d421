/*
 * Declares a runtime-retained function annotation holding int, double, float and string arrays
 * plus the action's settings, with weight defaulting to 5 and style to 1.
 */
package com.evretor.app.ui

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Spinner(
    val intValues: IntArray = [],
    val doubleValues: DoubleArray = [],
    val floatValues: FloatArray = [],
    val stringValues: Array<String> = [],
    val index: Int = 0, val showAsLabel: Boolean = true, val initialIndex: Int = 0,
    val path: String = "", val tooltip: String = "",
    val weight: Int = 5, val style: Int = 1, val priority: Int = 0
)
