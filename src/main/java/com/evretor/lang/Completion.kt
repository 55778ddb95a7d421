/*
 * Describes one completion candidate: the name to insert, optional info, and a row view for the
 * menu, where asView and asItemView each default to the other.
 */
package com.evretor.lang

import android.view.View
import com.evretor.app.core.AppContext

interface Completion {
    val name: String

    val info: CharSequence?

    fun asView(appContext: AppContext, convertView: View? = null): View = asItemView(appContext, convertView)

    // A completion overrides asView or asItemView
    fun asItemView(appContext: AppContext, convertView: View?): View = asView(appContext, convertView)

    fun hasInfo(): Boolean {
        return info != null
    }

}
