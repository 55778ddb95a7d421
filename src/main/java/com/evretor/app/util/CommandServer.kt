package com.evretor.app.util

import android.util.Log
import com.evretor.app.core.AppContext
import com.evretor.filemanager.FileManager
import unnamed.FileUtils
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException

class CommandServer
/**
 * Initializes a new instance. Tries to find an unused port for the server to listen on.
 */(private val appContext: AppContext) {
	private val serverSocket: ServerSocket
	private val serverThread: Thread
	var port: Int = 0
		private set

	fun start() {
		if (serverSocket.isClosed) {
			throw IllegalStateException("This instance has already been stopped")
		}
		serverThread.start()
	}

	fun stop() {
		serverSocket.close()
	}

	private fun handleConnection() {
		val client = serverSocket.accept() ?: return
		val `in` = client.getInputStream()
		val data = FileUtils.readString(`in`)

		// Parse command: whitespace signifies separator between command and arguments, if theres any
		val commandEnd = data.indexOf(' ')
		val command: String
		val arguments: String
		if (data.contains(' ')) {
			command = data.substring(0, commandEnd)
			arguments = data.substring(data.indexOf(' ')).trim()
		} else {
			command = data
			arguments = ""
		}
		Log.i(TAG, "command $command, args $arguments")
		// A command that fails answers nothing; the server goes on with the next client
		val result: String = try { when (command) {
			"open" -> openFile(arguments)
			"contenturi" -> getContentUri(arguments)
			else -> throw IllegalArgumentException("Unknown command $command")
		} } catch (e: IllegalArgumentException) {
			e.printStackTrace()
			""
		}
		val out = client.getOutputStream()
		FileUtils.writeString(result, out)
		client.close()
	}

	private fun getContentUri(path: String): String {
		return appContext.getService(
			FileManager::class.java
		).getUriForFile(
			File(
				path
			)
		).toString()
	}

	private fun openFile(path: String): String {
		// Opening a file shows windows, so it runs on the main thread
		AppContext.post { appContext.getService(FileManager::class.java).openFile(File(path)) }
		return ""
	}

	companion object {
		private val TAG = CommandServer::class.java.simpleName
	}

	/**
	 * Initializes a new instance. Tries to find an unused port for the server to listen on.
	 */
	init {
		var server: ServerSocket? = null
		for (i in 0..99) {
			try {
				port = i + 7000
				server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
				break
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		if (server == null) {
			throw IllegalStateException("Couldn't open a server socket")
		}
		serverSocket = server
		serverThread = Thread {
			try {
				while (true) {
					handleConnection()
				}
			} catch (e: SocketException) {
				if (!serverSocket.isClosed) {  // stop() does this purposefully to unblock ServerSocket#accept
					e.printStackTrace()
				}
			}
		}
	}
}
