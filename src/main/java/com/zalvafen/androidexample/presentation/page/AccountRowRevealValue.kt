/*
 * Two states for an account row: closed or revealed.
 */
package com.zalvafen.androidexample.presentation.page

internal enum class AccountRowRevealValue {
    Closed,
    Revealed
}
