/*
 * Runtime annotation marking a field or function as a setting; path places it in the tree, and
 * AUTO lets SettingObject infer the type from the element.
 */
package com.evretor.settings

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Setting(
    val label: String = "",
    val priority: Int = 0,
    val path: String,
    val type: SettingType = SettingType.AUTO,
    val minimum: Int = 0,
    val maximum: Double = 0.0,
    val step: Float = 0f,
    val hidden: Boolean = false,
    val defaultValue: String = ""
)
