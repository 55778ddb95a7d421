/*
 * Keeps one shared, reference-counted project object per Android project root and sets up code
 * indexing for it. open finds the root from any file inside the project, reuses or creates the
 * cached instance, and calls acquire. The first acquire creates the source folders, generates
 * resource sources with aapt on a background task, and then starts an index thread. Each close
 * undoes one acquire, and the last one interrupts indexing. Destroying the app context drops the
 * cached instance, so a later open builds a new one.
 */
package com.evretor.ide.android

import android.os.Build
import android.widget.Toast
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.console.Console
import com.evretor.ide.Project
import com.evretor.lang.java.index.DatabaseIndex
import unnamed.IndexLauncher
import unnamed.ProjectLocator
import java.io.Closeable
import java.io.File

class AndroidProject private constructor(context: AppContext, val directory: File) : Project(context), AppActivity.OnDestroyListener, Closeable {

  companion object {
    private val TAG = "AndroidProject"
    private val projects = HashMap<File, AndroidProject>()

    fun open(appContext: AppContext, file: File): AndroidProject? {
      val root = ProjectLocator.findAndroidRoot(file)
      if (root != null) {
        // Keyed by the located root, so opening two files of one project returns the same instance
        // with its count raised twice.
        val project = projects.getOrPut(root) {
          AndroidProject(appContext, root)
        }
        project.acquire()
        return project
      }
      return null
    }

  }

  override fun load() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Toast.makeText(getContext(), "Android apps are not supported on this device", Toast.LENGTH_LONG).show()
      return
    }
    appContext.getService(Console::class.java).executeCommand("androidbuilder", "-i", directory.path)
  }

  val index = DatabaseIndex("${DatabaseIndex.indexRoot}/${directory.path.replace('/', '@')}.index")

  init {
    context.addDestroyListener(this)
  }

  private var openCount = 0

  fun acquire() {
    if (++openCount == 1) {
      val srcDir = File(directory, "src").apply { mkdirs() }
      val libDir = File(directory, "libs").apply { mkdirs() }
      val genDir = File(directory, "gen").apply { mkdirs() }

      val roots = arrayOf(srcDir, libDir, genDir)
      AppContext.submit {

        // Generate the resource sources into gen before indexing
        try {
          AppContext.exec(directory, "aapt", "package",
            "-f", "-m",
            "-A", "assets",
            "-S", "res",
            "-J", "gen",
            "-M", "AndroidManifest.xml",
            "-I", "${AppContext.frameworkPath}/android.jar"
          ).waitFor()
        } catch (e: Exception) {
          // A failed resource step is only printed; indexing still starts on the folders as they
          // are.
          e.printStackTrace()
        }

        indexThread = IndexLauncher.startIndexing(roots, index.databaseFile)
      }
    }
  }

  /**
   * Stays null until the submitted task starts indexing, which is why close uses a null-safe call.
   */
  private var indexThread: Thread? = null

  override fun close() {
    super.close()
    openCount -= 1
    if (openCount == 0) {
      indexThread?.interrupt()
    }
  }

  override fun onDestroy() {
    projects.remove(directory)
  }
}
