/*
 * Family name plus bit width; ARM and ARM64 differ only in bits.
 */
package com.evretor.packagemanager

enum class Arch(
        val arch: String,
        val bits: Int
) {
    ARM("arm", 32),
    ARM64("arm", 64),
    X86("x86", 32),
    X64("x86", 64),
    PORTABLE("portable", 0)
}
