/*
 * Pairs cipher text with its initialization vector, both kept as strings.
 */
package com.zalvafen.androidexample.data.local

data class EncryptedMailCredential(
    val cipherText: String,
    val initializationVector: String,
)
