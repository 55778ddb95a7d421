package com.evretor.lang.java.index

/** An import of a source file: a qualified name, ending in ".*" for a whole package. */
data class JavaImport(val name: String)
