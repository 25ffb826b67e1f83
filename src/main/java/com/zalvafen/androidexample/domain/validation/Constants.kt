/*
 * Defines length limits and patterns for user input, plus checks for local phone numbers and
 * folder names. Phone checks return a Boolean, while folder checks return a
 * FolderNameValidationError or null when the name passes.
 */
package com.zalvafen.androidexample.domain.validation

const val kPassWordMinLength = 8
const val kPassWordMaxLength = 50
const val kEmailMinLength = 6
const val kEmailMaxLength = 254
const val kFolderNameMinLength = 1
const val kFolderNameMaxLength = 30
const val kSMSDuration = 60
const val kSMSCodeLength = 6
const val kPhoneMinLength = 6
const val kPhoneMaxLength = 15

val kEmailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
val kPassWordRegex = Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).+$")

fun isValidLocalPhone(phone: String): Boolean {
    val value = phone.trim()
    // The until bound makes the accepted length 6..15 inclusive, and only ASCII digits pass, so
    // "+123456" fails while " 123456 " passes after trimming.
    return value.length in kPhoneMinLength until (kPhoneMaxLength + 1) &&
        value.all { it in '0'..'9' }
}

fun validateFolderName(name: String): FolderNameValidationError? {
    val normalizedName = name.trim()
    // Length is tested on the trimmed name before characters, so an all-space name reports
    // InvalidLength.
    if (normalizedName.length !in kFolderNameMinLength..kFolderNameMaxLength) {
        return FolderNameValidationError.InvalidLength
    }
    // Characters not allowed in folder names, including the full-width vertical bar
    val hasForbiddenCharacter = normalizedName.any {
        it in setOf('/', '\\', ':', '*', '?', '"', '<', '>', '|', '\uff5c')
    }
    if (hasForbiddenCharacter) {
        return FolderNameValidationError.ForbiddenCharacter
    }
    return null
}
