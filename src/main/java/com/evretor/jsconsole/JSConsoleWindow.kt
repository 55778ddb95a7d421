/*
 * Provides a docked JavaScript console split into an input shell above and a message log below,
 * tied to one browser at a time. On init it attaches to the first open browser window, or else to
 * a markup editor's preview browser, and listens for that browser's console messages, which it
 * forwards to the log. When another browser, or a markup editor with a browser, becomes visible,
 * it moves its listener there and clears the log. The shell evaluates input in whatever
 * browserView resolves to at that moment.
 */
package com.evretor.jsconsole

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.widget.LinearLayout
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.ui.WindowManager
import com.evretor.app.ui.WindowSlot
import com.evretor.browser.BrowserView
import com.evretor.browser.BrowserWindow
import com.evretor.editor.markup.MarkupEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import unnamed.currentTimeMillis
import unnamed.dpToPixels

class JSConsoleWindow : Window(), WindowManager.OnWindowVisibleListener, BrowserView.OnConsoleMessageListener {
  var browser: BrowserWindow? = null
  val browserView: BrowserView
    get() = browser?.browserView ?: defaultBrowserView

  init {
    setPreferredSlot("com.evretor.app.slot.bottom")
  }

  override fun init() {
    super.init()
    setPreferredSlot("com.evretor.app.slot.bottom")
    defaultBrowserView = BrowserView(context).apply {
      loadUrl("about:blank")
    }
    title = "JSConsole"
    val view = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(JSShellView(this@JSConsoleWindow).apply {
        shellView = this
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f))
      addView(View(context).apply {
        setBackgroundColor(Color.GRAY)
      }, ViewGroup.LayoutParams.MATCH_PARENT, context.dpToPixels(1).toInt())
      addView(JSLogView(this@JSConsoleWindow).apply {
        logView = this
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f))
    }
    setContent(view)
    windowManager.addVisibleListener(this)
    // Attach to an open browser, or else to a markup editor's preview
    this.browser = windowManager.currentWindows
      .filterIsInstance<BrowserWindow>()
      .firstOrNull()
      ?: windowManager.currentWindows
        .filterIsInstance<MarkupEditorWindow>()
        .firstOrNull()
        ?.browser
    browser?.addOnConsoleMessageListener(this)
  }

  override fun onConsoleMessage(message: ConsoleMessage, attached: Long): Boolean {
    return logView.onConsoleMessage(message, attached)
  }

  override fun onWindowVisible(window: Window, slot: WindowSlot) {
    val newBrowser = when (window) {
      is BrowserWindow -> window
      is MarkupEditorWindow -> window.browser ?: return
      else -> return
    }
    browser?.removeOnConsoleMessageListener(this)
    // Runs even when the newly visible browser is the one already attached, so the log is cleared
    // then too.
    logView.clearText()
    newBrowser.addOnConsoleMessageListener(this)
    browser = newBrowser
  }

  /**
   * These views are excluded from serialization and are rebuilt by init().
   */
  @Transient
  private lateinit var logView: JSLogView
  @Transient
  private lateinit var shellView: JSShellView
  @Transient
  private lateinit var defaultBrowserView: BrowserView
  var lastCleared: Long = 0

  @UIAction(icon = 2131165347)
  fun clear(): Boolean {
    shellView.clearText()
    logView.clearText()
    // The log view drops any message whose attached time is earlier than this.
    lastCleared = currentTimeMillis()
    return true
  }

  @Setting(path = "Console", minimum = 15)
  @PossibleValues(intValues = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30])
  fun setTextSize(size: Int) {
    logView.textSize = size.toFloat()
    shellView.textSize = size.toFloat()
  }

  companion object {
    private val serialVersionUID = 2L
  }
}
