package com.evretor.app.ui

import android.view.Menu

/**
 * Runtime metadata describing a UI action, placed on a function.
 */

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UIAction(
    val iconRes: Int = 0,
    val title: String = "",
    val groupId: Int = 0,
    val order: Int = 1,
    val showAsAction: Int = Menu.NONE,
    val shortcut: String = "",
    val enabled: Boolean = false,
    val checkable: Boolean = false,
    val visible: Boolean = false,
    val description: String = "",
    val priority: Int = 5
)
