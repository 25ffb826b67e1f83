/*
 * Converts session text to and from its encrypted string form, and can delete the key.
 */
package com.zalvafen.androidexample.data.auth

interface WMailSessionCipher {
    fun encrypt(plainText: String): String

    fun decrypt(encryptedText: String): String

    fun deleteKey(): Boolean
}
