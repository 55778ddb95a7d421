/*
 * Gathers the packages found in one directory, building a Package for each entry with the shared
 * temporary folder and keeping only those whose isCompatible check passes.
 */
package com.evretor.packagemanager

import java.io.File

class Repository(private val dir: File, private val temp: File) {
    private val packages = ArrayList<Package>()

    init {
        packages.addAll(dir.listFiles()?.map { Package(it, temp, this) }
                    ?.filter { it.isCompatible() } ?: arrayListOf())
        // Sorting and then reversing leaves the packages in descending order, so findPackage
        // returns the greatest entry for a name.
        packages.sort()
        packages.reverse()
    }

    val packageNames: Collection<String>
        get() {
            val names = packages.map { it.name }
            return names.distinct()
        }

    companion object {
        fun findShareRoot(file: File?): File? {
            var current = file

            // Walks up until a folder containing share is found, e.g. /r/pkgs/a.qpk gives /r when
            // /r/share exists; returns null if no ancestor has one.
            while (current != null && !File(current, "share").exists())
                current = current.parentFile
            return current
        }
    }

    fun findPackage(name: String): Package? {
        for (j in 0 until packages.size) {
            if (packages[j].name == name)
                return packages[j]
        }
        return null
    }
}
