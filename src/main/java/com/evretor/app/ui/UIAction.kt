package com.evretor.app.ui

/**
 * Runtime metadata describing a UI action, placed on a function.
 * style is the mask of action bar modes the action shows in, index one more mode it shows in (0 none).
 */

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UIAction(
    val path: String = "",
    val icon: Int = 0,
    val label: String = "",
    val tooltip: String = "",
    val style: Int = 1,
    val index: Int = 0,
    val weight: Int = 5,
    val priority: Int = 0,
    val toggleable: Boolean = false,
    val pressing: Boolean = false,
    val selected: Boolean = false,
    val clickByDefault: Boolean = false
)
