/*
 * Destination for debug HTTP output, with separate exchange-log and curl channels.
 */
package com.zalvafen.androidexample.data.network

interface HttpLogSink {
    fun http(message: String)

    fun curl(command: String)
}
