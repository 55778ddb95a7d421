/*
 * Tells whether the code runs in the app's main process (the one named after the package) rather
 * than in one of its other processes.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessHelper {

    fun isMainProcess(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = Process.myPid()
        val process = activityManager.runningAppProcesses?.firstOrNull { it.pid == pid } ?: return true
        return process.processName == context.packageName
    }
}
