/*
 * Stand-in for com.kobakei.ratethisapp.RateThisApp, the app-store rating prompt (the library is
 * not served by any registry here). AppActivity calls a(context) (count the launch) and
 * b(context) (show the "rate this app" dialog when due); this stand-in does nothing for either,
 * so no rating prompt is ever shown.
 */
package com.kobakei.ratethisapp

import android.content.Context

object RateThisApp {

    @JvmStatic
    fun a(context: Context) {
    }

    @JvmStatic
    fun b(context: Context) {
    }
}
