/*
 * Maps the extension of a file name to an icon file name, matching the text after the last dot
 * without regard to case.
 */
package com.zalvafen.androidexample.presentation.page.common

import java.util.Locale

/**
 * 根据附件后缀返回对应的图标资源文件名。
 */
fun attachmentIcon(name: String): String {
    // A name with no dot gives an empty extension, so "README" falls to the else branch, while
    // "Report.PDF" gives "pdf".
    val extension = name.substringAfterLast('.', missingDelimiterValue = "").lowercase(Locale.ROOT)
    return when (extension) {
        "pdf" -> "file_type_pdf.png"
        "doc", "docx" -> "file_type_word.png"
        "ppt", "pptx" -> "file_type_ppt.png"
        "xls", "xlsx" -> "file_type_unkown.png"
        "csv", "txt" -> "file_type_txt.png"
        "zip", "rar", "7z" -> "file_type_zip.png"
        "jpg", "jpeg", "png", "webp", "gif" -> "file_type_pic.png"
        "mp3", "wav", "m4a" -> "file_type_audio.png"
        "mp4", "mov", "avi" -> "file_type_video.png"
        else -> "file_type_unkown.png"
    }
}
