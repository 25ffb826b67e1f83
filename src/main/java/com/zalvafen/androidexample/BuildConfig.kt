package com.zalvafen.androidexample

/** Build constants that an Android Gradle build would generate. */
object BuildConfig {
    const val DEBUG: Boolean = true
}
