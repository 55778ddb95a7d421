/*
 * Build step, not app code: makes var/index/java/core.index (the platform index that
 * DatabaseIndex.coreIndex reads) with the project's own indexer. The public packages' classes of an
 * android-all jar and of the JDK's java.* modules, without anonymous and local classes, are copied
 * into a temporary jar, which
 * JavaIndexer (ClassParser + IndexStore) indexes into OUTPUT inside a Robolectric sandbox, since
 * IndexStore needs Android's SQLite.
 * Usage: java -cp <test class path> coreindex.CoreIndexRunner ANDROID_ALL_JAR OUTPUT
 */
package coreindex

import android.app.Application
import com.evretor.lang.java.index.JavaIndexer
import java.io.File
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreIndexRunner {

	@Test
	fun run() {
		val jar = File(System.getProperty(JAR_PROPERTY))
		val output = File(System.getProperty(OUTPUT_PROPERTY))
		output.parentFile?.mkdirs()
		output.delete()
		val publicJar = File.createTempFile("core", ".jar")
		try {
			ZipFile(jar).use { zip ->
				ZipOutputStream(publicJar.outputStream()).use { out ->
					val names = HashSet<String>()
					for (entry in zip.entries()) {
						if (!isPublicClass(entry.name)) continue
						names.add(entry.name)
						out.putNextEntry(java.util.zip.ZipEntry(entry.name))
						zip.getInputStream(entry).use { it.copyTo(out) }
						out.closeEntry()
					}
					// android-all leaves out java.* (Robolectric runs those on the host JVM): they come
					// from the build's JDK, whose modules hold the platform's java.* API
					val jrt = FileSystems.getFileSystem(URI.create("jrt:/"))
					for (module in JDK_MODULES) {
						val root = jrt.getPath("modules", module)
						Files.walk(root).use { paths ->
							for (path in paths) {
								val name = root.relativize(path).toString()
								if (!isPublicClass(name) || !names.add(name)) continue
								out.putNextEntry(java.util.zip.ZipEntry(name))
								Files.copy(path, out)
								out.closeEntry()
							}
						}
					}
				}
			}
			JavaIndexer.main(arrayOf(publicJar.path, output.path))
		} finally {
			publicJar.delete()
		}
	}

	companion object {
		private const val JAR_PROPERTY = "coreindex.jar"
		private const val OUTPUT_PROPERTY = "coreindex.output"

		private val JDK_MODULES = listOf("java.base", "java.logging", "java.sql")

		private val PUBLIC_PACKAGES = listOf("java/", "javax/", "android/", "org/json/", "org/w3c/",
				"org/xml/", "org/xmlpull/", "junit/")

		// a class of a public package that is not anonymous or local (no "$" followed by a digit)
		fun isPublicClass(name: String): Boolean =
				name.endsWith(".class")
						&& PUBLIC_PACKAGES.any { name.startsWith(it) }
						&& !Regex("\\$\\d").containsMatchIn(name)

		@JvmStatic
		fun main(args: Array<String>) {
			if (args.size != 2) {
				System.err.println("Usage: coreindex.CoreIndexRunner ANDROID_ALL_JAR OUTPUT")
				System.exit(2)
			}
			System.setProperty(JAR_PROPERTY, File(args[0]).absolutePath)
			System.setProperty(OUTPUT_PROPERTY, File(args[1]).absolutePath)
			val result = JUnitCore().run(CoreIndexRunner::class.java)
			for (failure in result.failures) failure.exception.printStackTrace()
			System.exit(if (result.wasSuccessful()) 0 else 1)
		}
	}
}
