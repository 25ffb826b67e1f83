/*
 * Derives avatar text from a name. It trims the text, strips leading '<' characters and splits the
 * rest into user-visible characters with BreakIterator. It then uppercases the first character, or
 * the first two when the first is a single ASCII letter. Blank input returns the fallback.
 */
package com.zalvafen.androidexample.presentation.page.common

import java.text.BreakIterator
import java.util.Locale

/**
 * 从发件人名称或需要展示的文本中提取头像文字。
 */
fun String.toAvatarInitials(fallback: String): String {
    // A sender such as "  <bob@x>" becomes "bob@x>", which gives "BO".
    val firstChar = trim().dropWhile { it == '<' }.trim()
    if (firstChar.isEmpty()) {
        return fallback
    }
    val characters = firstChar.toGraphemeList()
    val firstCharacter = characters.first()
    val initialsCount = if (firstCharacter.isLatinLetter()) {
        2.coerceAtMost(characters.size)
    } else {
        1
    }
    return characters
        .take(initialsCount)
        .joinToString(separator = "")
        .uppercase(Locale.ROOT)
}

/**
 * 判断是否为单个拉丁字母。
 */
private fun String.isLatinLetter(): Boolean {
    // Only single-code-point ASCII letters count, so "é" or a combined grapheme yields one
    // character.
    if (codePointCount(0, length) != 1) {
        return false
    }
    val codePoint = codePointAt(0)
    return codePoint in 'A'.code..'Z'.code || codePoint in 'a'.code..'z'.code
}

/**
 * 按用户可见字符拆分文本，避免 Emoji 被错误拆成代理项。
 */
private fun String.toGraphemeList(): List<String> {
    val boundary = BreakIterator.getCharacterInstance()
    boundary.setText(this)
    val characters = mutableListOf<String>()
    var start = boundary.first()
    var end = boundary.next()
    while (end != BreakIterator.DONE) {
        characters.add(substring(start, end))
        start = end
        end = boundary.next()
    }
    return characters
}
