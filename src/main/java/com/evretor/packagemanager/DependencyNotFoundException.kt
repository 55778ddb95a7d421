/*
 * Module-internal Exception subclass that carries only a message.
 */
package com.evretor.packagemanager

internal class DependencyNotFoundException(message: String) : Exception(message) {
    companion object {
        private const val serialVersionUID = 0L
    }
}
