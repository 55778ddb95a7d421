/*
 * Command-line entry for the package manager: the first argument picks create, install, uninstall
 * or list, and each command hands its remaining arguments to PackageManager, while no arguments or
 * -help print usage. Any exception thrown along the way, including one from a missing argument, is
 * caught and its stack trace printed, so main returns instead of exiting with an error code.
 */
package com.evretor.packagemanager

import java.io.File

object Main {
    @JvmStatic
    fun main(args: Array<String>) = try {
        if (args.isEmpty() || args[0] == "-help") {
            printUsage()
        } else {
            if (args[0] == "create") {
                PackageManager.buildPackage(File(args[1]), File(args[2]))
            } else if (args[0] == "install") {
                // Every argument after the command is treated as a package file; with none, an
                // empty list is passed.
                PackageManager.installAll((1 until args.size).map { File(args[it]) })
                println("Finished installing")
            } else if (args[0] == "uninstall") {
                PackageManager.uninstall(args[1])
                println("Finished uninstalling")
            } else if (args[0] == "list") {
                PackageManager.printPackages()
            } else {
                exitWithError("Unknown command")
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }


    private fun exitWithError(error: String) {
        System.err.println(error)
        System.exit(1)
    }

    private fun printUsage() {
        println("Qamar package manager")
        println("Usage:")
        println("qpm [command] [args]...")
        println()
        println("qpm install [file]... installs the specified file(s)")
        println()
        println("qpm uninstall [PACKAGE NAME] Uninstall the specified package")
        println()
        println("qpm list List all packages")
        println()
        println("qpm create [DIR] [OUTPUT] Creates a package out of dir and stores the new package at output.\n NOTE The dir is required to have a specific folder structure.")
        println()
        // Exits with status 0 right after printing, so main does nothing further.
        System.exit(0)
    }
}
