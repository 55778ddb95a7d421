/*
 * Declares a runtime-retained function annotation holding int, double, float and string arrays
 * plus scalar settings, with count defaulting to 5 and step to 1.
 */
package com.evretor.app.ui

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Spinner(
    val intValues: IntArray = [],
    val doubleValues: DoubleArray = [],
    val floatValues: FloatArray = [],
    val stringValues: Array<String> = [],
    val intValue: Int = 0, val boolValue: Boolean = true, val intValue2: Int = 0,
    val stringValue: String = "", val stringValue2: String = "",
    val count: Int = 5, val step: Int = 1, val flags: Int = 0
)
