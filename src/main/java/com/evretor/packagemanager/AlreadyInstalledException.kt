/*
 * Plain Exception subclass carrying only a message, with serialVersionUID fixed at zero.
 */
package com.evretor.packagemanager

class AlreadyInstalledException(message: String) : Exception(message) {
    companion object {
        private const val serialVersionUID = 0L
    }
}
