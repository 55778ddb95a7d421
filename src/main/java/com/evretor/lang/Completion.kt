package com.evretor.lang

import android.view.View
import com.evretor.app.core.AppContext

interface Completion {
    val name: String

    val info: CharSequence?

    abstract fun asView(appContext: AppContext, convertView: View? = null): View

    fun hasInfo(): Boolean {
        return info != null
    }

}
