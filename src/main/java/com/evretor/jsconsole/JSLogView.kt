/*
 * Renders browser console messages as coloured log lines and hides those from before the window's
 * last clear.
 */
package com.evretor.jsconsole

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.webkit.ConsoleMessage
import com.evretor.app.core.AppContext
import com.evretor.app.ui.WindowManager
import com.evretor.browser.BrowserView
import com.evretor.console.ConsoleView
import unnamed.applySpan
import unnamed.normalize

class JSLogView(val window: JSConsoleWindow) : ConsoleView(window.appContext), BrowserView.OnConsoleMessageListener {
  val appContext: AppContext get() = window.appContext
  override fun onConsoleMessage(message: ConsoleMessage, attached: Long): Boolean {
    // Compares against the window's clear time: cleared at 5000, a message attached at 4999 is
    // dropped and one at 5000 is kept. Dropped messages still report true.
    if (lastCleared > attached) return true
    val color = when (message.messageLevel()) {
      ConsoleMessage.MessageLevel.ERROR -> Color.RED
      ConsoleMessage.MessageLevel.WARNING -> Color.BLUE
      else -> Color.BLACK
    }
    val text = SpannableString(message.message()).applySpan {
      ForegroundColorSpan(color)
    }
    val location = SpannableString("${message.sourceId()}:${message.lineNumber()}".normalize()).applySpan {
      ForegroundColorSpan(Color.GRAY)
    }
    // Each entry is the coloured message, three spaces and the gray normalized source:line,
    // followed by its own newline.
    appendOutput(SpannableStringBuilder().apply {
      append(text)
      append("   ")
      append(location)
    })
    appendOutput("\n")
    return true
  }

  val windowManager: WindowManager get() = appContext.windowManager
  private val lastCleared: Long get() = window.lastCleared
}
