/*
 * Runtime annotation listing allowed values per value type; SettingObject reads only the array
 * that matches the annotated element's type.
 */
package com.evretor.settings

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class PossibleValues(
    val intValues: IntArray = [],
    val doubleValues: DoubleArray = [],
    val floatValues: FloatArray = [],
    val stringValues: Array<String> = []
)
