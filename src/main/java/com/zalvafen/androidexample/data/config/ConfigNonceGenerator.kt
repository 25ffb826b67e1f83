/*
 * Generates a 16-character random string from digits and ASCII letters using one shared
 * SecureRandom.
 */
package com.zalvafen.androidexample.data.config

import java.security.SecureRandom

internal object ConfigNonceGenerator {
    private const val NONCE_LENGTH = 16
    private const val AVAILABLE_CHARACTERS =
        "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val secureRandom = SecureRandom()

    fun generate(): String {
        return buildString(NONCE_LENGTH) {
            repeat(NONCE_LENGTH) {
                // nextInt over the 62-character alphabet picks each character with equal chance.
                append(AVAILABLE_CHARACTERS[secureRandom.nextInt(AVAILABLE_CHARACTERS.length)])
            }
        }
    }
}
