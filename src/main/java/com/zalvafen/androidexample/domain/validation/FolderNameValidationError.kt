/*
 * Reasons validateFolderName rejects a name; null from it means valid.
 */
package com.zalvafen.androidexample.domain.validation

enum class FolderNameValidationError {
    InvalidLength,
    ForbiddenCharacter
}
