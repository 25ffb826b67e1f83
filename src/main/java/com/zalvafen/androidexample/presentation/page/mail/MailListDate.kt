package com.zalvafen.androidexample.presentation.page.mail

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date shown on a mail row: HH:mm for today, MM-dd earlier this year, yyyy-MM-dd before that; a
 * null date shows nothing.
 */
fun formatMailListDate(date: Date?): String {
    if (date == null) return ""
    val value = Calendar.getInstance().apply { time = date }
    val today = Calendar.getInstance()
    val sameYear = value.get(Calendar.YEAR) == today.get(Calendar.YEAR)
    val pattern = when {
        sameYear && value.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) -> "HH:mm"
        sameYear -> "MM-dd"
        else -> "yyyy-MM-dd"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
