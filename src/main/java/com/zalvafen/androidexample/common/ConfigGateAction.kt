/*
 * Three gate outcomes: maintenance, update, or none.
 */
package com.zalvafen.androidexample.common

enum class ConfigGateAction {
    MAINTENANCE,
    UPDATE,
    NONE,
}
