/*
 * Installs, uninstalls and lists qpm packages. Each installed package gets its own folder under
 * packagesDir with an info.json that records its version, dependency flag, dependencies and
 * installed files. Installs go through Repository and Package, which unpack into a randomly named
 * temporary folder that is deleted afterwards. Uninstall reads info.json back, first removes
 * dependencies no other package needs, then runs uninstall.sh, deletes the listed files, runs
 * postuninstall.sh and removes the folder. buildPackage zips a directory and asks on standard
 * input for the control data when control/info.json is absent, and receive asks the user before
 * running qpm install in a reused terminal.
 */
package com.evretor.packagemanager

import android.content.Intent
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.setTitle
import com.evretor.filemanager.FileManager
import com.evretor.terminal.TerminalWindow
import org.json.JSONArray
import org.json.JSONObject
import unnamed.BasePlugin
import unnamed.FileUtils
import unnamed.ZipExtractor
import java.io.File
import java.util.Arrays
import java.util.Random
import java.util.Scanner

class PackageManager(appContext: AppContext) : BasePlugin(appContext), IntentReceiver {

    companion object {

        /**
         * Recomputed on every access, so it follows the current value of qamarHome.
         */
        val packagesDir get() = AppContext.qamarHome + "/var/qpm/packages"

        fun install(file: File) {
            // Random().nextInt() may be negative, which gives folder names such as qpm-1234.
            val tempInstallDir = File(AppContext.tmpPath, "qpm" + Random().nextInt())

            // outside a repository the package's own folder serves as one
            val shareRoot: File = Repository.findShareRoot(file) ?: file.absoluteFile.parentFile
            val repository = Repository(shareRoot, tempInstallDir)
            val `package` = Package(file, tempInstallDir, repository)

            `package`.install()
            FileManager.deleteRecursively(tempInstallDir)
        }

        fun installAll(packages: Collection<File>) {
            for (`package` in packages)
                install(`package`)
        }

        fun installRepository(repDir: File) {
            val tempInstallDir = File(AppContext.tmpPath, "qpm" + Random().nextInt())

            val repository = Repository(repDir, tempInstallDir)
            // packageNames has no duplicates, and findPackage returns the first match in the
            // repository's descending order, so each name is installed once, from its greatest
            // entry.
            for (pack in repository.packageNames) {
                val `package` = repository.findPackage(pack)
                if (`package` != null) {
                    try {
                        `package`.install()
                    } catch (ex: AlreadyInstalledException) {
                        println("$pack already installed")
                    } catch (ex: UnsupportedPackageException) {
                        println("$pack unsupported")
                    }

                } else System.err.println("Error $pack not supported")
            }
            FileManager.deleteRecursively(tempInstallDir)
        }

        fun uninstall(packageName: String) {
            val installDir = File(packagesDir, packageName)
            if (!installDir.exists()) throw IllegalArgumentException("$packageName not installed")

            // Uninstall dependencies (if they're not used by anything else)
            for (dependency in getDependencies(packageName)) {
                if (isDependency(dependency)) {
                    // A count of one means the package being removed is the only dependent; the
                    // recursive call applies the same rule to that dependency's own dependencies.
                    if (getDependents(dependency).size == 1) {
                        uninstall(dependency)
                    }
                }
            }

            println("Uninstalling $packageName")

            val preUninstall = File(installDir, "uninstall.sh")
            if (preUninstall.exists()) {
                // Passing false as ownerOnly grants execute permission to every user, not just the
                // owner.
                preUninstall.setExecutable(true, false)
                try {
                    // waitFor blocks until the script ends; an interrupt only skips the wait, and
                    // uninstalling goes on.
                    AppContext.exec(File(AppContext.qamarHome), preUninstall.path).waitFor()
                } catch (ignore: InterruptedException) {
                }
            }

            val files = JSONObject(FileUtils.readText(File(installDir, "info.json"))).getJSONArray(Package.filesKey)
            for (i in 0 until files.length()) {
                val currentFile = File(files.getString(i))
                // Only existing non-directory entries are deleted, so listed folders stay, and a
                // failed delete is ignored.
                if (currentFile.exists() && !currentFile.isDirectory)
                    currentFile.delete()
            }

            val postUninstall = File(installDir, "postuninstall.sh")
            if (postUninstall.exists()) {
                postUninstall.setExecutable(true, false)
                try {
                    AppContext.exec(File(AppContext.qamarHome), postUninstall.path).waitFor()
                } catch (ignore: InterruptedException) {
                }
            }

            // Removing the folder is what makes isInstalled and listPackages stop reporting the
            // package.
            FileManager.deleteRecursively(installDir)
        }

        fun listPackages(): Collection<String> {
            val packages = ArrayList<String>()
            // No packages directory before the first install
            val names = File(packagesDir).listFiles() ?: return packages
            for (file in names)
                packages.add(file.name)
            return packages
        }

        fun printPackages() {
            for (installDir in File(packagesDir).listFiles() ?: return) {
                val info = JSONObject(FileUtils.readText(File(installDir, "info.json")))
                val version = info.getString(Package.versionKey)

                // A version of "0" prints the bare name, e.g. foo rather than foo v0.
                if (version != "0") println(installDir.name + " v" + version)
                else println(installDir.name)
            }
        }

        /**
         * Only the folder's presence counts; info.json is not read.
         */
        fun isInstalled(pakage: String): Boolean {
            return File(packagesDir, pakage).exists()
        }

        fun isDependency(packageName: String): Boolean {
            val installDir = File(packagesDir, packageName)
            if (!installDir.exists()) return false

            // getBoolean throws a JSONException if info.json lacks the dependency flag.
            return JSONObject(FileUtils.readText(
                    File(installDir, "info.json"))).getBoolean(Package.dependencyKey)
        }

        fun getDependencies(packageName: String): Collection<String> {
            val installDir = File(packagesDir, packageName)
            if (!installDir.exists()) throw IllegalArgumentException("Package $packageName not installed")

            val dependencies = ArrayList<String>()

            val dependenciesArray = JSONObject(FileUtils.readText(File(installDir, "info.json"))).getJSONArray(Package.dependenciesKey)
            for (j in 0 until dependenciesArray.length()) {
                dependencies.add(dependenciesArray.getString(j))
            }

            return dependencies
        }

        fun getDependents(packageName: String): Collection<String> {
            val dependents = ArrayList<String>()
            for (pack in listPackages()) {
                for (dependency in getDependencies(pack)) {
                    // break stops at the first match, so a package that lists the same dependency
                    // twice is counted once; uninstall relies on this count.
                    if (dependency == packageName) {
                        dependents.add(pack)
                        break
                    }
                }
            }
            return dependents
        }

        /* Control file doc:
         * name="" :name of package
         * version="" :version of package
         * description="" :description of package
         * dependencies=[] :any dependencies fulfilled or unfulfilled should be here*/
        fun buildPackage(dir: File, output: File) {
            val controlFile = File(dir, "control/info.json")
            if (!controlFile.exists())
                // Without a control file, the build stops to prompt on standard input.
                createInfoFile(controlFile)
            // The top-level entries of dir, including the control folder, are handed to the zipper
            // as one list.
            val resources = Arrays.asList(*dir.listFiles())
            ZipExtractor.zipToFile(resources, output)
        }

        private fun createInfoFile(file: File) {
            val input = Scanner(System.`in`)
            println("Enter package name.")
            val name = input.nextLine()
            println("Enter package version.")
            val version = input.nextLine()
            println("Enter package description.")
            val description = input.nextLine()
            println("Enter package dependencies.\nEnter q to stop.")
            val dependencies = ArrayList<String>()

            while (true) {
                // Trimming with it <= ' ' strips spaces and control characters; a blank line is
                // still added as an empty dependency name.
                val dep = input.nextLine().trim { it <= ' ' }
                if (dep == "q") {
                    break
                }

                dependencies.add(dep)
            }

            input.close()

            val json = JSONObject()
            json.put(Package.nameKey, name)
            json.put(Package.versionKey, version)
            json.put(Package.descriptionKey, description)
            val array = JSONArray()
            for (dependency in dependencies)
                array.put(dependency)
            json.put(Package.dependenciesKey, array)

            // toString(1) indents each nesting level by one space.
            val data = json.toString(1)

            FileUtils.writeText(data, file)
        }
    }

    /**
     * Created on the first confirmed install and kept for later ones.
     */
    private var terminal: TerminalWindow? = null

    /**
     * Closes the quote, adds an escaped quote and reopens it, e.g. a'b.qpk becomes 'a'\''b.qpk',
     * so the whole path reaches qpm as one argument.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Matches only VIEW intents for file URIs whose path ends in .qpk.
     */
    @IntentFilter(schemes = ["file"], actions = [Intent.ACTION_VIEW], paths = [".*\\.qpk"])
    override fun receive(intent: Intent): Boolean {
        val ask = ConfirmationDialog(appContext)
        ask.setTitle("Install...")
        ask.setMessage("Do you want to install this package")
        ask.setPositiveButtonText("Yes")
        ask.setNegativeButtonText("No")
        ask.setOnConfirmedListener {
            // The path of the intent's data URI is used directly as a local file path.
            val pack = File(intent.data!!.path)
            // The terminal that runs the installer is created once and reused
            if (terminal == null) {
                terminal = TerminalWindow()
                terminal!!.init(appContext)
                terminal!!.isKeyboardEnabled = false
                terminal!!.isRestorable = false
            }
            terminal!!.open("qpm install " + shellQuote(pack.path) + "\r")
        }
        ask.open()
        // Returns true before the user answers; the install starts only from the confirm listener.
        return true
    }
}
