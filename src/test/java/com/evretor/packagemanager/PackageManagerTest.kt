/*
 * Tests the package manager against zip packages written into a repo folder of the workspace.
 * Helpers write a .qpk whose control/info.json holds name, version and dependencies, read an
 * installed package's record, and run Main.main with System.out captured. The tests cover
 * installing through the app's terminal after a dialog, the create, install, list and uninstall
 * commands, an empty list, upgrades, a dependency cycle, the choice of variant and architecture
 * compatibility.
 */
package com.evretor.packagemanager

import android.app.AlertDialog
import android.os.Looper
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.terminal.TerminalWindow
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import unnamed.ArchUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PackageManagerTest {
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)
    /**
     * The share folder is made at construction; the first test deletes it to use a plain folder as
     * the repository.
     */
    private val repo = File(AppContext.workspacePath, "repo").apply { File(this, "share").mkdirs() }

    /** Writes a package file: control/info.json plus the given entries. */
    private fun qpk(fileName: String, name: String, version: String, dependencies: String = "", vararg entries: Pair<String, String>): File {
        val file = File(repo, fileName)
        // dependencies is pasted raw into the JSON array, so callers pass quoted names such as
        // "\"lib\"", and the empty default gives [].
        val info = """{"name": "$name", "version": "$version", "dependencies": [$dependencies]}"""
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((path, text) in listOf("control/info.json" to info) + entries) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return file
    }

    /**
     * Reads the record an install leaves under var/qpm/packages; readText throws if the package is
     * not installed.
     */
    private fun record(name: String) = JSONObject(File(AppContext.qamarHome, "var/qpm/packages/$name/info.json").readText())

    /**
     * Writes lib and a hello package that depends on it and whose install.sh writes a marker file;
     * only hello is returned.
     */
    private fun helloWithLib(): File {
        qpk("lib.qpk", "lib", "1.0", "", "data/lib/libdata.txt" to "libdata")
        return qpk("hello.qpk", "hello", "1.0.1", "\"lib\"", "data/bin/hello" to "#!/bin/sh\necho hello\n",
            "control/install.sh" to "#!/bin/sh\necho installed > installed-by-hello\n")
    }

    private fun qpm(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Autoflush keeps output in the buffer as it is printed, and finally restores System.out
        // even when the command throws.
        System.setOut(PrintStream(out, true))
        try {
            Main.main(arrayOf(*args))
        } finally {
            System.setOut(old)
        }
        return out.toString()
    }

    @Test
    fun tappingAPackageAsksThenItsTerminalRunsQpmWhichInstallsIt() {
        // a plain folder (no share/ in it or above it) serves as the package's repository
        File(repo, "share").delete()
        val hello = helloWithLib()
        AppTestSupport.viewFile(app, hello)
        // Viewing the .qpk shows an AlertDialog, and its positive button opens a TerminalWindow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        val terminal = context.windowManager.windows.filterIsInstance<TerminalWindow>().single()
        assertFalse(terminal.isRestorable)
        assertFalse(terminal.isKeyboardEnabled)

        val record = File(AppContext.qamarHome, "var/qpm/packages/hello/info.json")
        // Polls for up to three minutes, sleeping and advancing the main looper 200 ms per round,
        // until the record exists and the terminal shows the finish message.
        val deadline = System.currentTimeMillis() + 180000
        while (!record.exists() || !terminal.terminalView!!.text.contains("Finished installing")) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("not installed: " + terminal.terminalView!!.text)
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        // the terminal shows qpm's own output only
        assertFalse(terminal.terminalView!!.text.toString(), terminal.terminalView!!.text.contains("[Robolectric]"))
        assertTrue(File(AppContext.binPath, "hello").canExecute())
        assertEquals("libdata", File(AppContext.dataPath, "lib/libdata.txt").readText())
        assertTrue(File(AppContext.dataPath, "installed-by-hello").exists())
        // lib came in only as hello's dependency, so its record is flagged dependency.
        assertTrue(record("lib").getBoolean("dependency"))
    }

    @Test
    fun qpmCreatesInstallsListsAndUninstallsWithTheDependencyNothingElseNeeds() {
        val source = File(AppContext.workspacePath, "src").apply { File(this, "control").mkdirs(); File(this, "data/etc").mkdirs() }
        File(source, "control/info.json").writeText("""{"name": "tool", "version": "2.1", "dependencies": ["lib"]}""")
        File(source, "data/etc/tool.conf").writeText("conf")
        helloWithLib()
        // create packs the source folder into tool.qpk, and lib.qpk from helloWithLib meets tool's
        // dependency.
        qpm("create", source.path, File(repo, "tool.qpk").path)

        assertTrue(qpm("install", File(repo, "tool.qpk").path).contains("Finished installing"))
        assertEquals("conf", File(AppContext.dataPath, "etc/tool.conf").readText())
        assertFalse(record("tool").getBoolean("dependency"))
        assertTrue(record("lib").getBoolean("dependency"))
        val list = qpm("list")
        assertTrue(list, list.contains("tool v2.1") && list.contains("lib v1.0"))

        qpm("uninstall", "tool")
        assertFalse(File(AppContext.dataPath, "etc/tool.conf").exists())
        assertFalse(File(AppContext.dataPath, "lib/libdata.txt").exists())
        // Uninstalling tool also removes lib, which nothing else needs.
        assertFalse(PackageManager.isInstalled("lib"))
    }

    @Test
    fun listingBeforeAnyPackageIsInstalledGivesNothing() {
        File(PackageManager.packagesDir).deleteRecursively()
        assertEquals(emptyList<String>(), PackageManager.listPackages().toList())
        PackageManager.printPackages()
    }

    @Test
    fun aNewerVersionReplacesTheInstalledOneAndTheSameVersionIsAlreadyInstalled() {
        val lib = qpk("lib.qpk", "lib", "1.0", "", "data/lib/libdata.txt" to "old")
        PackageManager.install(lib)
        // The same path is rewritten with a newer version, so the second install upgrades. A third
        // install of 1.0.1 throws AlreadyInstalledException.
        qpk("lib.qpk", "lib", "1.0.1", "", "data/lib/libdata.txt" to "new")
        PackageManager.install(lib)
        assertEquals("1.0.1", record("lib").getString("version"))
        assertEquals("new", File(AppContext.dataPath, "lib/libdata.txt").readText())
        assertThrows(AlreadyInstalledException::class.java) { PackageManager.install(lib) }
    }

    @Test
    fun aDependencyCycleIsReportedAndTheMostSpecificVariantIsChosen() {
        val a = qpk("a.qpk", "a", "1", "\"b\"", "data/a" to "a")
        qpk("b.qpk", "b", "1", "\"a\"", "data/b" to "b")
        // a and b depend on each other, so installing a throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { PackageManager.install(a) }

        qpk("dep.qpk", "dep", "1", "", "data/dep" to "1")
        qpk("dep_@21.qpk", "dep", "2", "", "data/dep" to "2")
        qpk("dep_@99.qpk", "dep", "3", "", "data/dep" to "3")
        PackageManager.install(qpk("user.qpk", "user", "1", "\"dep\"", "data/user" to "user"))
        assertEquals("2", record("dep").getString("version"))
    }

    @Test
    fun aPackageOfTheDevicesArchFamilyAndNarrowerWordIsCompatible() {
        val device = ArchUtils.currentArch
        // first throws unless Arch holds a variant of the device's family with fewer bits.
        val narrower = Arch.values().first { it.arch == device.arch && it.bits < device.bits }
        val name = mapOf(Arch.ARM to "arm", Arch.ARM64 to "arm64", Arch.X86 to "x86", Arch.X64 to "x64")
        // isCompatible is checked on a Package whose file is never written, named p_ plus the
        // arch's suffix.
        assertTrue(Package(File(repo, "p_" + name[narrower] + ".qpk"), repo, Repository(repo, repo)).isCompatible())
        val other = Arch.values().first { it != Arch.PORTABLE && it.arch != device.arch }
        // other is any non-portable Arch of another family, and a package for it must not be
        // compatible.
        assertFalse(Package(File(repo, "p_" + name[other] + ".qpk"), repo, Repository(repo, repo)).isCompatible())
    }
}
