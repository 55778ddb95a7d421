/*
 * Runtime-retained annotation carrying string values, none by default.
 */
package com.evretor.app.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class BuildNot(vararg val value: String = [])
