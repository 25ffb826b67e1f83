/*
 * The two signature choices: corporate, or no signature.
 */
package com.zalvafen.androidexample.presentation.page

enum class EmailSignatureOption {
    Corporate,
    None,
}
