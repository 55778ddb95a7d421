/*
 * Holds only a private log tag taken from the class's simple name.
 */
package com.evretor.notes

class TextOptimizer {
    companion object {
        private val TAG = TextOptimizer::class.java.simpleName
    }

}
