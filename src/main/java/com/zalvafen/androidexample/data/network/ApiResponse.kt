/*
 * A server reply envelope that counts as successful only when code equals CODE_SUCCESS, whatever
 * its message or data.
 */
package com.zalvafen.androidexample.data.network

data class ApiResponse<out T>(
    val code: Int = 0,
    val message: String? = null,
    val timeStamp: Long = 0L,
    val data: T? = null
) {
    val isSuccess: Boolean
        get() = code == CODE_SUCCESS

    companion object {
        const val CODE_SUCCESS = 1
    }
}
