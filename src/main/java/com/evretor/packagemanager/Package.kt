/*
 * Turns a .qpk archive into an installed package. The constructor reads the name, optional SDK
 * bounds and architecture from the file name. unpack() extracts the archive into a private work
 * directory and loads control/info.json. version and dependencies read that data, so they need
 * unpack() first. install() unpacks, installs missing dependencies recursively through the
 * repository, runs the optional preinstall.sh, copies data/ into the app data path, runs the
 * optional install.sh, then writes the file list and uninstall scripts under
 * PackageManager.packagesDir.
 */
package com.evretor.packagemanager

import android.os.Build
import com.evretor.app.core.AppContext
import com.evretor.filemanager.FileManager
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ArchUtils
import unnamed.FileUtils
import unnamed.ZipExtractor
import java.io.File

class Package(private val file: File, tempDir: File, private val repository: Repository) : Comparable<Package> {


    val name: String
    private var arch: Arch
    private var minSdk: Int? = null
    private var maxSdk: Int? = null

    private val workDir: File
    private val controlDir: File
    private val dataDir: File

    init {
        // For example "tool_@21_@-30.qpk" gives name "tool", minSdk 21 and maxSdk 30, and the
        // architecture stays PORTABLE; a non-numeric SDK part makes toInt throw
        // NumberFormatException.
        val nameElements = file.name.removeSuffix(".qpk").split('_')
        this.name = nameElements.first()
        this.arch = Arch.PORTABLE

        // Parts after the name: "@-<maxSdk>", "@<minSdk>" or an architecture
        for (i in 1 until nameElements.size) {
            val element = nameElements[i]

            if (element.startsWith("@-")) {
                maxSdk = element.substring(2).toInt()
                continue
            }

            // The number is read from index 1, so this branch assumes the '@' comes first, as in
            // "@21".
            if (element.contains('@')) {
                minSdk = element.substring(1).toInt()
                continue
            }

            if (!ArchUtils.isArch(element)) {
                throw IllegalArgumentException("Malformed package name $name")
            }

            arch = ArchUtils.parse(element)
        }

        // Package does not override hashCode, so the identity hash gives each instance its own
        // work directory under tempDir.
        workDir = File(tempDir, hashCode().toString())
        controlDir = File(workDir, "control")
        dataDir = File(workDir, "data")

    }


    private var installed: Boolean = false
    private var installing: Boolean = false
    private var info: JSONObject? = null

    /**
     * info is only set by unpack(), so reading this or dependencies earlier throws a
     * NullPointerException.
     */
    val version: String by lazy { info!!.getString(versionKey) }
    val dependencies: Collection<String> by lazy {
        val ret = mutableListOf<String>()

        val dependencies = info!!.getJSONArray(dependenciesKey)
        for (i in 0 until dependencies.length()) {
            ret += dependencies.getString(i)
        }

        return@lazy ret
    }


    override fun compareTo(other: Package): Int = compareOrder(other)


    fun isCompatible(): Boolean {
        if (minSdk != null && minSdk!! > Build.VERSION.SDK_INT) {
            return false
        } else if (maxSdk != null && maxSdk!! < Build.VERSION.SDK_INT) {
            return false
        }

        // A package for the same CPU family with equal or fewer bits also passes, so a 32-bit
        // build is accepted on a 64-bit device of that family.
        return arch == Arch.PORTABLE || arch == ArchUtils.currentArch ||
                (arch.arch == ArchUtils.currentArch.arch && arch.bits <= ArchUtils.currentArch.bits)
    }

    /**
     * The stored info.json is compared part by part only over the new version's parts, and missing
     * installed parts count as 0. Installed "1.2.0" against "1.2" counts as up to date, and "1.1"
     * against "1.2" does not. The first non-numeric part stops the loop and the result is true.
     */
    fun isInstalledUpToDate(): Boolean {
        val version = version

        val versionFile = File(PackageManager.packagesDir, "$name/info.json")

        if (versionFile.exists()) {
            val installedVersion = JSONObject(FileUtils.readText(versionFile)).getString(versionKey)

            val installedVersionParts = installedVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val versionParts = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (i in versionParts.indices) {
                try {
                    if (installedVersionParts.getOrElse(i) { "0" }.toInt() > versionParts[i].toInt()) {
                        return true
                    } else if (installedVersionParts.getOrElse(i) { "0" }.toInt() < versionParts[i].toInt()) {
                        return false
                    }
                } catch (ignored: Exception) {
                    break
                }
            }
        } else {
            return false
        }

        return true
    }

    /**
     * The flag is set only here, so a second call reuses the extracted files and the loaded info.
     */
    fun unpack() {
        if (installed) {
            return
        }

        ZipExtractor.unzipFile(file, workDir)

        info = JSONObject(FileUtils.readText(File(controlDir, "info.json")))

        installed = true
    }

    fun install(asDependency: Boolean = false) {
        unpack()

        // A direct request for an up-to-date package clears its stored dependency flag, so it is
        // then marked as installed by the user. The exception is thrown in both cases.
        if (isInstalledUpToDate()) {
            if (!asDependency) {
                val info = JSONObject(FileUtils.readText(File(PackageManager.packagesDir, "$name/info.json")))

                info.put(dependencyKey, false)

                FileUtils.writeText(info.toString(1), File(PackageManager.packagesDir, "$name/info.json"))
            }

            throw AlreadyInstalledException("Package $name already installed")
        }

        // Reached again while its own dependencies install: a dependency cycle
        if (installing) {
            throw IllegalStateException("Circular dependency detected at $name")
        }
        // This flag is checked in the test just above, so a second entry while dependencies are
        // still installing is reported as a cycle.
        installing = true

        info!!.put(dependencyKey, asDependency)

        // Each missing dependency is installed first and depth-first, and is marked as a
        // dependency.
        for (dependency in dependencies) {
            if (PackageManager.isInstalled(dependency)) {
                continue
            }

            val pack = repository.findPackage(dependency)

            if (pack == null) {
                throw DependencyNotFoundException("Dependency $dependency not found for $name")
            }

            pack.install(true)
        }

        println("Installing " + file.name)

        val preInstallFile = File(controlDir, "preinstall.sh")

        if (preInstallFile.exists()) {
            preInstallFile.setExecutable(true, false)

            val process = AppContext.exec(File(AppContext.dataPath), preInstallFile.path)

            try {
                process.waitFor()
            } catch (ignored: InterruptedException) {
            }
        }

        for (f in dataDir.listFiles()) {
            FileManager.copy(f, File(AppContext.dataPath, f.name))
        }

        val binDir = File(dataDir, "bin")

        if (binDir.exists()) {
            // setExecutable(true, false) grants execute to all users. This marks the same-named
            // files under AppContext.binPath, not the extracted copies.
            for (f in binDir.listFiles()) {
                File(AppContext.binPath, f.name).setExecutable(true, false)
            }
        }

        val installFile = File(controlDir, "install.sh")

        if (installFile.exists()) {
            installFile.setExecutable(true, false)

            val process = AppContext.exec(File(AppContext.dataPath), installFile.path)

            try {
                process.waitFor()
            } catch (ignored: InterruptedException) {
            }
        }

        // The name comes from info.json, not from the file name. It must resolve to a child of
        // packagesDir, so a name such as "../x" is rejected before anything is written there.
        val packagesBase = File(PackageManager.packagesDir, ".").canonicalFile
        val packageDir = File(PackageManager.packagesDir, info!!.getString(nameKey))

        if (!packageDir.canonicalPath.startsWith(packagesBase.path + File.separator)) {
            throw IllegalArgumentException("Malformed package name $name")
        }
        val filesList = JSONArray()

        for (f in listFilesRecursive(dataDir)) {
            // Each extracted path is rewritten to where it was copied. For example
            // workDir/data/bin/foo becomes dataPath/bin/foo.
            filesList.put(f.path.replace(dataDir.path, AppContext.dataPath))
        }

        info!!.put(filesKey, filesList)

        val uninstallFile = File(controlDir, "uninstall.sh")

        if (uninstallFile.exists()) {
            FileManager.copy(uninstallFile, File(packageDir, uninstallFile.name))
        }

        val postUninstallFile = File(controlDir, "postuninstall.sh")

        if (postUninstallFile.exists()) {
            FileManager.copy(postUninstallFile, File(packageDir, postUninstallFile.name))
        }

        FileUtils.writeText(info!!.toString(1), File(packageDir, "info.json"))
    }


    /**
     * Orders by name ignoring case. Next, a package with a minSdk sorts after one without, and two
     * minSdk values compare numerically. maxSdk is then handled the same way, and architecture
     * decides last. Two packages that match on every field throw.
     */
    fun compareOrder(other: Package) = when {
        name != other.name -> String.CASE_INSENSITIVE_ORDER.compare(name, other.name)
        minSdk != null && other.minSdk == null -> 1
        minSdk == null && other.minSdk != null -> -1
        minSdk != null && other.minSdk != null -> minSdk!!.compareTo(other.minSdk!!)
        maxSdk != null && other.maxSdk == null -> 1
        maxSdk == null && other.maxSdk != null -> -1
        maxSdk != null && other.maxSdk != null -> maxSdk!!.compareTo(other.maxSdk!!)
        arch == other.arch -> throw IllegalStateException("Two equal packages should not exist")
        else -> arch.compareTo(other.arch)
    }


    companion object {
        val nameKey: String = "name"
        val versionKey: String = "version"
        val descriptionKey: String = "description"
        val dependenciesKey: String = "dependencies"
        val dependencyKey: String = "dependency"
        val filesKey: String = "files"


        /**
         * Returns only regular files, descending into every subdirectory, so directories
         * themselves never appear in the list.
         */
        private fun listFilesRecursive(file: File): Collection<File> {
            val files = mutableListOf<File>()

            for (f in file.listFiles()) {
                if (f.isDirectory) {
                    files += listFilesRecursive(f)
                    continue
                }

                files += f
            }

            return files
        }
    }
}
