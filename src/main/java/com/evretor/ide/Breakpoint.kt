/*
 * A source location made of a file and a line, with value equality so equal breakpoints collapse
 * in a hash set. The no-arg constructor leaves file null and line -1.
 */
package com.evretor.ide

import java.io.File
import java.io.Serializable
import java.util.Objects

class Breakpoint : Serializable {

    var line = -1
    var file: File? = null

    constructor() {
    }

    constructor(file: File, line: Int) : this() {
        this.file = file
        this.line = line
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        else if(!(other is Breakpoint)) return false
        return file == other.file && line == other.line
    }

    override fun hashCode(): Int = Objects.hash(file, line)

    companion object {
        private const val serialVersionUID = 1L
    }
}
