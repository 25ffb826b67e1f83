/*
 * Removes Han and Bopomofo characters, and the code points matched by isEmojiCodePoint, from
 * credential text. The input is walked one code point at a time, so a surrogate pair is tested and
 * either kept or dropped as one unit. When nothing is dropped, the original string is returned
 * rather than the rebuilt copy.
 */
package com.zalvafen.androidexample.domain.validation

fun filterLoginCredentialInput(value: String): String {
    var index = 0
    var stripped = false
    val filtered = buildString(value.length) {
        while (index < value.length) {
            val codePoint = Character.codePointAt(value, index)
            val blocked = isChineseCodePoint(codePoint) || isEmojiCodePoint(codePoint)
            if (!blocked) {
                appendCodePoint(codePoint)
            } else {
                stripped = true
            }
            // Advancing by charCount, which is 2 for supplementary code points, keeps index on a
            // code-point boundary.
            index += Character.charCount(codePoint)
        }
    }
    if (!stripped) return value
    return filtered
}

private fun isChineseCodePoint(codePoint: Int): Boolean {
    // Matching uses the Unicode script property, so Han ideographs in any block are caught, while
    // punctuation assigned to the Common script is kept.
    return when (Character.UnicodeScript.of(codePoint)) {
        Character.UnicodeScript.HAN, Character.UnicodeScript.BOPOMOFO -> true
        else -> false
    }
}

/**
 * Only the listed single values and ranges match; any code point outside this table passes through
 * the filter.
 */
private fun isEmojiCodePoint(codePoint: Int): Boolean {
    return when {
        codePoint == 0x00A9 || codePoint == 0x00AE -> true
        codePoint == 0x200D -> true
        codePoint == 0x203C || codePoint == 0x2049 -> true
        codePoint == 0x20E3 -> true
        codePoint == 0x2122 || codePoint == 0x2139 -> true
        codePoint == 0x24C2 -> true
        codePoint == 0x2934 || codePoint == 0x2935 -> true
        codePoint == 0x2B1B || codePoint == 0x2B1C -> true
        codePoint == 0x2B50 || codePoint == 0x2B55 -> true
        codePoint == 0x3030 || codePoint == 0x303D -> true
        codePoint == 0x3297 || codePoint == 0x3299 -> true
        codePoint in 0x2194..0x21FF -> true
        codePoint in 0x2300..0x23FF -> true
        codePoint in 0x25AA..0x27BF -> true
        codePoint in 0x2B05..0x2B07 -> true
        codePoint in 0xFE00..0xFE0F -> true
        codePoint in 0x1F000..0x1FAFF -> true
        codePoint in 0xE0020..0xE007F -> true
        codePoint in 0xE0100..0xE01EF -> true
        else -> false
    }
}
