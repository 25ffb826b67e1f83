package com.zalvafen.androidexample.data.mailcore

/**
 * Icons for the attachment rows of [AttachmentHtmlGenerator], as data URIs. Each is a plain
 * placeholder: a one-pixel PNG that the row stretches into a solid square, one colour per file type.
 */
object AttachmentHtmlIcons {
    val map: Map<String, String> = mapOf(
        "download" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mNg6KwGAAGRAQXIwotSAAAAAElFTkSuQmCC"), // #00897B
        "file_type_word" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mPQDp8FAAHNAR2szOXKAAAAAElFTkSuQmCC"), // #2B579A
        "file_type_excel" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mNQLHYDAAGTANs8ldUJAAAAAElFTkSuQmCC"), // #217346
        "file_type_ppt" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mO45K4GAAMuAUDFkKisAAAAAElFTkSuQmCC"), // #D24726
        "file_type_pdf" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mN4oKAAAAMEASFZiW1LAAAAAElFTkSuQmCC"), // #E02020
        "file_type_pic" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mPoc1kLAALjAYA1b+N9AAAAAElFTkSuQmCC"), // #8E44AD
        "file_type_audio" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4PEcIAAQnAaK+ysTUAAAAAElFTkSuQmCC"), // #F39C12
        "file_type_video" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mN4KZcMAANeAWv42av1AAAAAElFTkSuQmCC"), // #E91E63
        "file_type_zip" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOoDPUAAAJhARf4m+OWAAAAAElFTkSuQmCC"), // #795548
        "file_type_txt" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mNIqO0GAAKpAWlGwyF8AAAAAElFTkSuQmCC"), // #607D8B
        "file_type_unkown" to png("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOYN28eAAO4AdvUX8G3AAAAAElFTkSuQmCC"), // #9E9E9E
    )

    private fun png(base64: String): String = "data:image/png;base64,$base64"
}
