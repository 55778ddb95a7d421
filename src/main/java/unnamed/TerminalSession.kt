/*
 * The shell session of the terminal and console windows: /system/bin/sh (where that is missing,
 * bash, which also has `source`, else /bin/sh) run interactively with the given environment through
 * plain process pipes. As there is no terminal device, a "\r" written to the session reaches the
 * shell as a line end. A non-empty initial command is written first.
 */
package unnamed

import com.evretor.terminal.TermSession
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

class TerminalSession(initialCommand: String, environment: Map<String, String>) : TermSession() {

	private val process: Process

	init {
		// Without a terminal device bash reports its missing job control as it starts: that goes to /dev/null, and
		// its rc file gives stderr back; --noediting keeps it from echoing the lines it reads
		val command = when {
			File("/system/bin/sh").exists() -> listOf("/system/bin/sh", "-i")
			File("/bin/bash").exists() -> listOf("/bin/bash", "-c",
				"exec 3>&2 2>/dev/null; exec /bin/bash --noediting --rcfile /dev/fd/4 -i 4<<<'exec 2>&3 3>&-'")
			else -> listOf("/bin/sh", "-i")
		}
		val builder = ProcessBuilder(command)
		builder.environment().putAll(environment)
		// the view shows plain lines; where no TERM is set, clear and the like fail without one
		builder.environment().putIfAbsent("TERM", "dumb")
		builder.redirectErrorStream(true)
		process = builder.start()
		Thread {
			val reader = InputStreamReader(process.inputStream, Charsets.UTF_8)
			val buffer = CharArray(4096)
			try {
				while (true) {
					val count = reader.read(buffer)
					if (count < 0) break
					onOutput(String(buffer, 0, count))
				}
			} catch (ignored: IOException) {
			}
			try {
				process.waitFor()
			} catch (ignored: InterruptedException) {
			}
			onProcessExit()
		}.start()
		if (initialCommand.isNotEmpty()) write(initialCommand + "\r")
	}

	override fun write(data: String) {
		try {
			val input = process.outputStream
			input.write(data.replace('\r', '\n').toByteArray(Charsets.UTF_8))
			input.flush()
		} catch (e: IOException) {
			// The shell has ended
			e.printStackTrace()
		}
	}

	/** Ends the shell: its input is closed and the process stopped. */
	override fun finish() {
		super.finish()
		try {
			process.outputStream.close()
		} catch (ignored: IOException) {
		}
		process.destroy()
	}

	/** Stops the running command; the exit is reported. */
	fun terminate() {
		process.destroy()
	}
}
