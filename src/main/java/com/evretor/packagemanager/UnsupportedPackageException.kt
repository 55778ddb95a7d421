/*
 * Signals a package that cannot be installed here.
 */
package com.evretor.packagemanager

class UnsupportedPackageException(message: String) : Exception(message)
