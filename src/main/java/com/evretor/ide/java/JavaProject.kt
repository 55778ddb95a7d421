/*
 * Follows the same lifecycle as the Android variant, for plain Java projects: a cache by project
 * root, an open count raised by acquire and lowered by close, and an index thread over src and
 * libs that the last close interrupts. Unlike the Android variant, it creates no folders and has
 * no resource generation step. Indexing starts directly inside the first acquire.
 */
package com.evretor.ide.java

import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.console.Console
import com.evretor.ide.Project
import com.evretor.lang.java.index.DatabaseIndex
import unnamed.IndexLauncher
import java.io.Closeable
import java.io.File

/**
 * An open project.
 */
class JavaProject private constructor(context: AppContext, val directory: File) : Project(context), AppActivity.OnDestroyListener, Closeable {

  companion object {
    private val TAG = "JavaProject"
    private val projects = HashMap<File, JavaProject>()

    fun open(appContext: AppContext, file: File): JavaProject? {
      val root = Project.findProjectRoot(file)
      if (root != null) {
        val project = projects.getOrPut(root) {
          JavaProject(appContext, root)
        }
        project.acquire()
        return project
      }
      return null
    }

  }

  override fun load() {
    appContext.getService(Console::class.java).executeCommand("javabuilder", "-r", directory.path)
  }

  val index = DatabaseIndex("${DatabaseIndex.indexRoot}/${directory.path.replace('/', '@')}.index")

  init {
    appContext.addDestroyListener(this)
  }

  private var openCount = 0
  private lateinit var indexThread: Thread

  fun acquire() {
    if (++openCount == 1) {
      val srcDir = File(directory, "src")
      val libDir = File(directory, "libs")

      val roots = arrayOf(srcDir, libDir)
      // Assigned only on the first acquire, which close relies on because it reads this lateinit
      // field without a check.
      indexThread = IndexLauncher.startIndexing(roots, index.databaseFile)
    }
  }

  override fun close() {
    super.close()
    openCount -= 1
    if (openCount == 0) {
      indexThread.interrupt()
    }
  }

  override fun onDestroy() {
    projects.remove(directory)
  }
}
