/*
 * Builds a SQLite index of Java types from .java, .jar, .class and .aar files and from directories
 * holding them. indexPath picks a handler by file name suffix. Each handler compares a stored
 * timestamp with the file's modification time, skips files that have not changed, and otherwise
 * parses and saves inside one database transaction, which is committed only when no exception is
 * thrown. An .aar is unpacked into the app cache and indexed as a directory. main reads
 * command-line arguments, indexes each input into the output database and, with the keep option,
 * keeps watchers running until it is interrupted.
 */
package com.evretor.lang.java.index

import android.annotation.TargetApi
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import com.evretor.app.core.AppContext
import com.evretor.filemanager.FileManager
import com.evretor.filemanager.FileObserver
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import unnamed.DirectoryWatcher
import unnamed.FileFinder
import unnamed.FileTimestampStore
import unnamed.IndexStore
import unnamed.OptionParser
import unnamed.ZipExtractor
import unnamed.waitForInterrupt
import java.io.Closeable
import java.io.File

/**
 * <p>
 *     indexing and storing the data about java language
 * </p>
 */
class JavaIndexer(indexFile: File) : Closeable {

    /**
     * Internal so that the watcher tasks in this package can pass it to
     * IndexStore.removeFileIndex.
     */
    internal val database: SQLiteDatabase = IndexStore.openDatabase(indexFile, 536870912)
    /**
     * A single context is shared by every source parser this indexer creates.
     */
    private val context: JavaContext = JavaContext()
    private val indexTimestamps : FileTimestampStore
    /**
     * Only main sets this; when it is true, each handler prints the path of every file it actually
     * indexes.
     */
    private var verbose: Boolean = false

    /**
     * The tables are created by IndexStore.openDatabase
     */
    init {
        indexTimestamps = FileTimestampStore(database)
    }

    /**
     * Checks for file type and passes it to its delegate function to reading
     */
    fun indexPath(file: File) {

        // Suffixes are tested before isDirectory, so a directory named "x.jar" goes to indexJar. A
        // name such as "Foo.kt" matches no branch and is ignored.
        val name = file.name
        if (name.endsWith(".java")) {
            indexJavaFile(file)
        } else if (name.endsWith(".jar")) {
            indexJar(file)
        } else if (name.endsWith(".class")) {
            indexClass(file)
        } else if (name.endsWith(".aar")) {
            indexAar(file)
        } else if (file.isDirectory) {
            indexDirectory(file)
        }
    }

    /**
     * Iterates through each file in directory and passes it to its index function
     * using [FileFinder] to get list of files
     */
    private fun indexDirectory(dir: File) {
        // The pattern matches any name, so filtering is left to the suffix checks in indexPath;
        // directories in the result are skipped here.
        val files = FileFinder.findFiles(dir, "(?s).*")
        for (file in files) {
            if (!file.isDirectory) {
                indexPath(file)
            }
        }
    }

    /**
     * Retrieves classes from the .java file
     * if api version is greater or equals to API N:
     * [indexJavaModern]
     * else:
     * [indexJavaLegacy]
     *
     */
    private fun indexJavaFile(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            indexJavaModern(file)
        else
            indexJavaLegacy(file)
    }

    /**
     * Reads classes from .java file using [JavaParser]
     * Writes the retrieved classes to [IndexStore]
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun indexJavaModern(file: File) {
        // A stored time that is not older than the file's modification time means the file is up
        // to date, so no transaction is opened.
        if (indexTimestamps.getLastModified(file) >= file.lastModified()) {
            return
        }
        // The classes and the timestamp are written in one transaction, so a failed parse stores
        // neither and the file is retried on the next pass.
        database.beginTransaction()
        try {
            if (verbose) {
                println("Indexing " + file.path)
            }
            val parser = JavaParser(context)
            val unit = parser.parseFile(file)
            for (type in unit.classes) {
                IndexStore.saveClass(type, database)
            }
            // The file's own modification time is stored, so an unchanged file compares equal and
            // is skipped next time.
            indexTimestamps.putLastModified(file, file.lastModified())
            database.setTransactionSuccessful()
        } catch (t: Throwable) {
            // Because Throwable is caught, even an Error from the parser is only printed, and
            // endTransaction then rolls back because no success was marked.
            t.printStackTrace()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Reads classes from .java file using [com.evretor.lang.java.legacy.index.JavaParser]
     * Which is used below API N instead of [JavaParser]
     */
    private fun indexJavaLegacy(file: File) {
        if (indexTimestamps.getLastModified(file) >= file.lastModified()) {
            return
        }
        database.beginTransaction()
        try {
            if (verbose) {
                println("Indexing " + file.path)
            }
            // This follows the same flow as indexJavaModern, but with the parser class from the
            // legacy package.
            val parser = com.evretor.lang.java.legacy.index.JavaParser(context)
            val unit = parser.parseFile(file)
            for (type in unit.classes) {
                IndexStore.saveClass(type, database)
            }
            indexTimestamps.putLastModified(file, file.lastModified())
            database.setTransactionSuccessful()
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * <p>
     *     Index an .aar library file
     * </p>
     */
    fun indexAar(aarFile: File) {
        if (indexTimestamps.getLastModified(aarFile) >= aarFile.lastModified()) {
            return
        }
        database.beginTransaction()
        try {
            if (verbose) {
                println("Indexing " + aarFile.path)
            }
            // The trailing ".aar" is stripped to name the folder, so "lib.aar" unpacks into
            // cachePath/lib.
            val outputDir = File(AppContext.cachePath, aarFile.name.replace("\\.aar$".toRegex(), ""))
            ZipExtractor.unzipFile(aarFile, outputDir)
            // Each file inside opens a nested transaction. Under SQLiteDatabase rules, a nested
            // transaction that ends unsuccessful causes the whole outer one to roll back,
            // timestamp included.
            indexDirectory(outputDir)
            // The current time is stored instead of the file time. An archive changed at 1000 and
            // indexed at 5000 stores 5000 and is skipped until its modification time passes 5000.
            indexTimestamps.putLastModified(aarFile, System.currentTimeMillis())
            FileManager.scanFile(outputDir)
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * <p>
     *     Index a jar java file using [ClassParser]
     *     [ClassParser] is used to parse java classes
     * </p>
     */
    fun indexJar(jarFile: File) {
        if (indexTimestamps.getLastModified(jarFile) >= jarFile.lastModified()) {
            return
        }
        database.beginTransaction()
        try {
            if (verbose) {
                println("Indexing " + jarFile.path)
            }
            // ClassParser is given the database and writes its results itself, inside the
            // transaction opened here.
            val parser = ClassParser(database)
            parser.parseFile(jarFile)
            // Storing the current time works the same way as in indexAar: only a later
            // modification makes the file be indexed again.
            indexTimestamps.putLastModified(jarFile, System.currentTimeMillis())
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * <p>
     *     Index a java class file using [ClassParser]
     *     [ClassParser] is used to parse java classes
     * </p>
     */
    fun indexClass(classFile: File) {
        // This has the same flow as indexJar, but for a single class file.
        if (indexTimestamps.getLastModified(classFile) >= classFile.lastModified()) {
            return
        }
        database.beginTransaction()
        try {
            if (verbose) {
                println("Indexing " + classFile.path)
            }
            val parser = ClassParser(database)
            parser.parseFile(classFile)
            indexTimestamps.putLastModified(classFile, System.currentTimeMillis())
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * close database when the index is no longer needed
     */
    override fun close() {
        // main calls this only after stopping every watcher, so no callback uses the closed
        // database.
        database.close()
    }

    /**
     * Runs this [JavaIndexer] using [FileIndexTask] and [DirectoryIndexTask]
     */
    companion object {

        /**
         * The point where this program enters
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val help = Option("h", "help", false, "Show this help message")
            val keep = Option("k", "keep", false, "Keep reindexing files as they are changed")
            val options = Options()
            options.addOption(keep)
            options.addOption(help)
            val parser = OptionParser()
            var cmd: CommandLine? = null
            try {
                cmd = parser.parse(options, args)
            } catch (e: ParseException) {
                System.err.println(e.message)
                printUsage(options)
                // The process exits here, which is why cmd can be asserted non-null below.
                System.exit(1)
            }

            if (cmd!!.hasOption("help")) {
                printUsage(options)
                return
            }

            // The last argument is the output database and every earlier one is an input. "a.jar b
            // out.db" indexes a.jar and b into out.db. A single argument is rejected because it
            // would leave no inputs.
            val remainingArgs = cmd.argList
            if (remainingArgs.size == 1) {
                System.err.println("Invalid length of arguments.")
                printUsage(options)
                return
            } else if (remainingArgs.size == 0) {
                printUsage(options)
                return
            }
            val inputFiles = ArrayList<File>()
            for (i in 0 until remainingArgs.size - 1) {
                inputFiles.add(File(remainingArgs[i]))
            }
            val outputFile = File(remainingArgs[remainingArgs.size - 1])

            val indexer = JavaIndexer(outputFile)
            indexer.verbose = true
            val tasks = ArrayList<Any>()
            if (cmd.hasOption("keep")) {
                // Observe files from before the first pass, so that a change made during it is not missed
                for (file in inputFiles) {
                    if (file.isDirectory) {
                        // Directories get a DirectoryIndexTask and any other path gets a
                        // FileIndexTask, and each is added to the list so it can be stopped later.
                        val task = DirectoryIndexTask(indexer, tasks, file, file)
                        task.startWatching()
                        tasks.add(task)
                    } else {
                        val task = FileIndexTask(indexer, file, file)
                        task.startWatching()
                        tasks.add(task)
                    }
                }
            }
            // This first pass indexes every input once; the timestamp checks skip anything the
            // database already has up to date.
            for (file in inputFiles) {
                indexer.indexPath(file)
            }

            if (cmd.hasOption("keep")) {
                // Block until interrupted, then stop all watchers
                try {
                    // An interrupt is the normal way to end keep mode, so it is swallowed and
                    // shutdown continues.
                    waitForInterrupt()
                } catch (ie: InterruptedException) {
                }

                // The list is typed Any and mixes two watcher types, so each is cast before
                // stopWatching is called.
                for (`object` in tasks) {
                    if (`object` is FileObserver) {
                        `object`.stopWatching()
                    } else if (`object` is DirectoryWatcher) {
                        `object`.stopWatching()
                    }
                }
            }
            indexer.close()
        }


        /**
         * This gives callers a non-static-looking entry point that runs the same flow as main.
         */
        fun run(args: Array<String>) = main(args)

        private fun printUsage(options: Options) {
            val formatter = HelpFormatter()
            // This prints the usage line, description and option table; the trailing footer is
            // left empty.
            formatter.printHelp("index -hk INPUT... OUTPUT",
                    "Indexes jar, class and java files.", options, "")
        }
    }
}
