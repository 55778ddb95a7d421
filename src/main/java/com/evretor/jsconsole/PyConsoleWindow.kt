/*
 * Opens a console window titled Python that starts the python command as soon as it initialises.
 */
package com.evretor.jsconsole

import com.evretor.console.ConsoleWindow

class PyConsoleWindow : ConsoleWindow() {

  override fun init() {
    super.init()
    title = "Python"
    execute("python")
  }

  companion object {
    private val serialVersionUID = 1L
  }
}
