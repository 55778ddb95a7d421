/*
 * A shared click listener that ignores every click, for buttons with no action yet.
 */
package com.evretor.office

import android.view.View

object NoOpClickListener : View.OnClickListener {

	override fun onClick(view: View) {}
}
