package com.zalvafen.androidexample.common

/**
 * Hashes text using FNV-1a to create a stable, non-cryptographic hash.
 * Not suitable for any cryptographic use.
 */
fun stringHash(string: String): Int {
    var value = 0x811C9DC5.toInt()
    string.toByteArray(Charsets.UTF_8).forEach { byte ->
        value = value xor (byte.toInt() and 0xFF)
        value *= 0x01000193
    }
    return value
}
