/*
 * Calls the supplied preparing function and returns its file unchanged.
 */
package com.zalvafen.androidexample.presentation.page

import java.io.File

internal suspend fun prepareAvatarFile(prepareAvatar: () -> File): File {
    return prepareAvatar()
}
