/*
 * Sets up the app-wide state that one activity shares with its plugins and windows. The
 * constructor runs first: it fills the companion's static paths from the activity's directories,
 * starts a command server whose port is exported, creates the main-thread handler and only then
 * builds the three managers. The companion holds the process-wide tools: child processes that get
 * an environment built from those paths, posting to the main thread, a ten-thread executor, and
 * two hook queues that are drained when initializers run and when the first-run event fires. post,
 * postDelayed and runBlocking need an AppContext to have been built first.
 */
package com.evretor.app.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import com.evretor.app.ui.Window
import com.evretor.app.ui.WindowManager
import com.evretor.app.util.CommandServer
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import unnamed.DimensionUtils
import unnamed.BasePlugin

/**
 * Implements OnDestroyListener and registers itself in init, so the command server is stopped when
 * the activity is destroyed.
 */
class AppContext(val activity: AppActivity) : AppActivity.OnDestroyListener {
	private val commandServer: CommandServer
	/**
	 * Counts retain calls that release has not yet balanced; AppService is started at the step
	 * from 0 to 1 and stopped when the count drops from 1.
	 */
	private var serviceRefCount: Int = 0
	// The managers hand themselves over with setXxxManager; the property accessors take other JVM names
	@get:JvmName("serviceManager_") @set:JvmName("serviceManager_")
	lateinit var serviceManager: ServiceManager
	@get:JvmName("intentManager_") @set:JvmName("intentManager_")
	lateinit var intentManager: IntentManager
	@get:JvmName("windowManager_") @set:JvmName("windowManager_")
	lateinit var windowManager: WindowManager

	fun setServiceManager(serviceManager: ServiceManager) { this.serviceManager = serviceManager }

	fun setIntentManager(intentManager: IntentManager) { this.intentManager = intentManager }

	fun setWindowManager(windowManager: WindowManager) { this.windowManager = windowManager }

	fun getIntentManager(): IntentManager = intentManager

	fun getWindowManager(): WindowManager = windowManager

	/**
	 * Without the JvmName, this getter and the function getServices would both compile to
	 * getServices() and clash; windows and context are renamed for the same reason.
	 */
	@get:JvmName("services_")
	val services: List<BasePlugin>
		get() = getServices()

	@get:JvmName("windows_")
	val windows: List<Window>
		get() = getWindows()

	@get:JvmName("context_")
	val context: Context
		get() = getContext()

	// Runs the runOnFirstRun actions once the first-run windows are open
	private val firstRunListener = object : AppActivity.OnFirstRunListener {
		override fun onFirstRun() = runQueued(firstRunActions)
	}

	fun getServices(): ArrayList<BasePlugin> = serviceManager.getServices()

	fun getWindows(): List<Window> = windowManager.getWindows()

	fun <T : BasePlugin> getService(cls: Class<T>): T = serviceManager.getService(cls)

	fun <T : Window> findWindow(cls: Class<T>): T? = windowManager.findWindow(cls)

	fun <T: Window> findWindows(cls: Class<T>): Collection<T> = windowManager.findWindows(cls)

	fun addWindow(window: Window) { windowManager.showWindow(window) }

	fun findReceiver(intent: Intent): IntentReceiver? = intentManager.findReceiver(intent)

	fun findReceiver(action: String, data: Uri): IntentReceiver? = intentManager.findReceiver(action, data)

	fun findReceiver(action: String, file: File): IntentReceiver? = intentManager.findReceiver(action, file)

	fun startActivityForResult(intent: Intent, listener: (Int, Intent?) -> Unit) { activity.startActivityWithResult(intent, listener) }

	fun hasPermission(permission: String) = checkPermission(permission) == PackageManager.PERMISSION_GRANTED

	fun checkPermission(permission: String): Int = ContextCompat.checkSelfPermission(getContext(), permission)

	/**
	 * Asks for a single permission and passes only the result code to the callback, dropping the
	 * callback's first argument.
	 */
	fun requestPermission(permission: String, callback: (Int) -> Unit) {
		activity.requestPermissionsWithCallback(arrayOf(permission)) { _, result ->
			callback(result)
		}
	}

	fun addFirstRunListener(listener: AppActivity.OnFirstRunListener) { activity.addFirstRunListener(listener) }

	fun addPauseListener(listener: AppActivity.OnPauseListener) { activity.addPauseListener(listener) }

	fun addResumeListener(listener: AppActivity.OnResumeListener) { activity.addResumeListener(listener) }

	fun addDestroyListener(listener: AppActivity.OnDestroyListener) { activity.addDestroyListener(listener) }

	fun getContext(): Context = activity

	// The service is started by the first holder and stopped when the last one releases it
	fun retain() {
		// Example: the first call sees 0, starts AppService and sets the count to 1; a second call
		// only raises it to 2.
		if (serviceRefCount > 0) {
			serviceRefCount++
		} else {
			getContext().startService(Intent(getContext(), AppService::class.java))
			serviceRefCount++
		}
	}

	fun release() {
		// Example: at 2 this only lowers the count to 1; at 1 it stops AppService and leaves 0.
		if (serviceRefCount > 1) {
			serviceRefCount--
		} else {
			getContext().stopService(Intent(getContext(), AppService::class.java))
			serviceRefCount--
		}
	}

	override fun onDestroy() {
		commandServer.stop()
	}

	companion object {
		/**
		 * Used by getApplicationInfo in init to find the APK paths, and exported as QAMAR_PACKAGE.
		 */
		var packageName: String = "com.evretor.editor.java"
			private set
		/**
		 * These start from the process environment and can be null there; the AppContext
		 * constructor overwrites all of them with paths under filesDir.
		 */
		var rootPath = System.getenv("QAMAR_ROOT")
			private set
		var qamarHome = System.getenv("QAMAR_HOME")
			private set
		var homePath = System.getenv("HOME")
			private set
		var binPath = System.getenv("QAMAR_BIN")
			private set
		var libPath = System.getenv("QAMAR_LIB")
			private set
		var etcPath: String = qamarHome + "/etc"
			private set
		var cachePath = System.getenv("QAMAR_CACHE")
			private set
		var tmpPath: String = qamarHome + "/tmp"
			private set
		var apkPath = System.getenv("QAMAR_APK")
			private set
		var cpuAbi = System.getenv("CPU_ABI")
			private set
		var cpuAbi2 = System.getenv("CPU_ABI2")
			private set
		var port = System.getenv("QAMAR_PORT")
			private set
		/**
		 * Stays 0 unless API_LEVEL is set in the environment or an AppContext has been built,
		 * which sets it to SDK_INT.
		 */
		var apiLevel: Int = 0
			private set
		// The workspace and the data dir lie inside qamarHome
		val workspacePath: String
			get() = homePath
		val dataPath: String
			get() = qamarHome
		val scriptsPath: String
			get() = qamarHome + "/scripts"
		val frameworkPath: String
			get() = qamarHome + "/framework"
		// Hooks queued while the app starts; run once onCreate has built its windows
		private val initializers = ArrayList<() -> Unit>()
		private val firstRunActions = ArrayList<() -> Unit>()
		/**
		 * Null until the AppContext constructor runs, so post and postDelayed fail with a
		 * NullPointerException before that.
		 */
		private var mainHandler: Handler? = null

		/**
		 * Fixed at ten threads with an unbounded queue, so a submit beyond ten running tasks waits
		 * in the queue instead of being rejected.
		 */
		private val executor = object : ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()) {
			// Failures of finished tasks are rethrown on the main thread
			override fun afterExecute(r: Runnable, e: Throwable?) {
				if (e != null) throw e
				else if (r is Future<*>)
					// submit wraps each task in a FutureTask, which catches the task's exception,
					// so e is null here and the failure only shows up through get.
					if (r.isDone)
						try {
							r.get();
						} catch (e: ExecutionException) {
							post {
								throw e.cause!!
							}
						} catch (ignored: Exception) {
						}
			}
		}

		fun getEnvironment(): Map<String, String> {
			val environment = HashMap<String, String>()
			environment.putAll(System.getenv())
			environment["HOME"] = homePath
			environment["ANDROID_DATA"] = qamarHome + "/var"
			environment["QAMAR_ROOT"] = rootPath
			environment["QAMAR_HOME"] = qamarHome
			environment["QAMAR_BIN"] = binPath
			environment["QAMAR_LIB"] = libPath
			environment["TEMP"] = tmpPath
			environment["QAMAR_CACHE"] = cachePath
			environment["QAMAR_APK"] = apkPath
			environment["QAMAR_PACKAGE"] = packageName
			environment["QAMAR_PORT"] = port
			// Example: binPath /f/qamar/bin and PATH /system/bin give
			// /f/qamar/bin:/system/bin:/f/qamar/test, so bundled binaries win over system ones of
			// the same name.
			environment["PATH"] = binPath + ":" + environment["PATH"] + ":" + qamarHome + "/test"
			// Existing library entries keep precedence; libPath and the app's lib dir are appended
			// after them.
			if (environment["LD_LIBRARY_PATH"] != null)
				environment["LD_LIBRARY_PATH"] = environment["LD_LIBRARY_PATH"] + ":" + libPath + ":/data/data/com.evretor.editor.java/lib"
			else
				environment["LD_LIBRARY_PATH"] = libPath + ":/data/data/com.evretor.editor.java/lib"
			// Heap limit in MiB, e.g. 268435456 bytes becomes 256M.
			environment["MAX_MEMORY"] = ((Runtime.getRuntime().maxMemory() / 1024L / 1024L).toString() + "M")
			try {
				environment["API_LEVEL"] = apiLevel.toString()
				environment["CPU_ABI"] = cpuAbi
				environment["CPU_ABI2"] = cpuAbi2
			} catch (e: Throwable) {
				e.printStackTrace()
			}
			return environment
		}

		fun exec(vararg command: String): Process {
			return exec(null, *command)
		}

		/**
		 * Needs at least one command string, because an empty vararg fails on index 0. The copy
		 * leaves the caller's array unchanged. Example: ls becomes binPath/ls when that file
		 * exists. stderr is merged into stdout, and an IOException is rethrown unchecked.
		 */
		fun exec(path: File?, vararg command: String): Process = try {
			val newCmds = arrayOf(*command)
			// Prefer the bundled binary when one with this name exists
			if (File(binPath, newCmds[0]).exists())
				newCmds[0] = binPath + "/" + newCmds[0]
			val builder = ProcessBuilder(*newCmds)
			builder.environment().putAll(getEnvironment())
			builder.directory(path)
			builder.redirectErrorStream(true)
			builder.start()
		} catch (e: IOException) {
			throw RuntimeException(e)
		}

		fun post(runnable: () -> Unit) {
			mainHandler!!.post { runnable() }
		}

		fun postDelayed(delayMillis: Long, runnable: () -> Unit) {
			mainHandler!!.postDelayed({ runnable() }, delayMillis)
		}

		fun <T> runBlocking(runnable: () -> T): T {
			// Waiting on the main thread for a task queued on that same thread would never end.
			if (DimensionUtils.isOnMainThread()) throw IllegalStateException("This function can't be called on the main thread")
			val task = FutureTask(Callable { runnable() })
			post { task.run() }
			// Wait until the posted task has run; the task does not interrupt this thread, so an interrupt from
			// elsewhere ends only the wait it meets and is never taken for the task's end
			try {
				return task.get()
			} catch (e: ExecutionException) {
				// Rethrows the task's own exception, not the ExecutionException wrapping it.
				throw e.cause!!
			}
		}

		/**
		 * The returned Future reports the result, and afterExecute also reposts any failure to the
		 * main thread.
		 */
		fun <T> submit(runnable: () -> T): Future<T> = executor.submit(Callable { runnable.invoke() })

		fun addInitializer(runnable: () -> Unit) {
			initializers.add(runnable)
		}

		// Other name for addInitializer, for initializers that return a value
		fun <T> addStartAction(runnable: () -> T) = addInitializer { runnable() }

		/**
		 * Queued until the activity fires onFirstRun, which reaches firstRunListener.
		 */
		fun runOnFirstRun(runnable: () -> Unit) {
			firstRunActions.add(runnable)
		}

		internal fun runInitializers() = runQueued(initializers)

		// Runs and empties a hook queue; hooks queued while it runs wait for the next call
		private fun runQueued(queue: ArrayList<() -> Unit>) {
			// Working on a copy lets a hook queue more hooks without changing the list that is
			// being iterated.
			val actions = ArrayList(queue)
			queue.clear()
			actions.forEach { it() }
		}
		
		init {
			val env = System.getenv("API_LEVEL")
			// A value that is not numeric makes toInt throw a NumberFormatException.
			if (env != null) apiLevel = env.toInt()
		}
	}

	init {
		// The queues are static, so this drops hooks left by an earlier AppContext in the process
		// and any added before this constructor.
		initializers.clear()
		firstRunActions.clear()
		addDestroyListener(this)
		addFirstRunListener(firstRunListener)
		commandServer = CommandServer(this)
		// Must start before the port is read for QAMAR_PORT further down.
		commandServer.start()
		// canonicalFile resolves symlinks, so every derived path is a real path.
		val filesDir = activity.filesDir.canonicalFile
		rootPath = filesDir.absolutePath
		qamarHome = rootPath + "/qamar"
		homePath = qamarHome + "/home"
		binPath = qamarHome + "/bin"
		libPath = qamarHome + "/lib"
		etcPath = qamarHome + "/etc"
		val cacheDir = activity.cacheDir
		cachePath = cacheDir.absolutePath
		tmpPath = qamarHome + "/tmp"
		apiLevel = Build.VERSION.SDK_INT
		cpuAbi = Build.CPU_ABI
		cpuAbi2 = Build.CPU_ABI2
		port = commandServer.port.toString()
		// apkPath becomes the base APK followed by any split APKs, separated by colons;
		// splitSourceDirs exists only from Lollipop on.
		val applicationInfo = getContext().packageManager.getApplicationInfo(packageName, 0)
		apkPath = applicationInfo.sourceDir
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (applicationInfo.splitSourceDirs != null)
				for (str in applicationInfo.splitSourceDirs)
					apkPath += ":$str"
		}
		// Bound to the main looper whichever thread builds this object.
		mainHandler = Handler(Looper.getMainLooper())
		// The results are not kept here; reading a lateinit manager field before its setter has
		// run throws UninitializedPropertyAccessException.
		IntentManager(this)
		WindowManager(this)
		ServiceManager(this)
	}
}
