/*
 * Deletes the given file and ignores the boolean result of File.delete.
 */
package com.zalvafen.androidexample.presentation.page

import java.io.File

private suspend fun deleteCameraImageFile(cameraImageFile: File) {
    cameraImageFile.delete()
}
