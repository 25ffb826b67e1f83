/*
 * Turns country records into display items, each with a localized name, an A–Z or '#' section, a
 * sort key and search tokens, then sorts, filters and groups them. buildCountryDisplayItems maps
 * each country through toDisplayItem and sorts the result; filterCountryDisplayItems and
 * availableCountrySections work on that sorted list. For the two Chinese language codes the sort
 * key is pinyin, taken from an override table or generated per character. Otherwise it is the
 * accent-stripped, lowercased English name without spaces. Queries and tokens both go through
 * normalizeSearchText, so they compare in the same form.
 */
package com.zalvafen.androidexample.presentation.page

import com.zalvafen.androidexample.data.business.reference.WMailCountry
import me.majiajie.tinypinyin.Pinyin
import java.text.Normalizer
import java.util.Locale

private const val SIMPLIFIED_CHINESE_LANGUAGE = "zh-Hans"
private const val TRADITIONAL_CHINESE_LANGUAGE = "zh-Hant"
private const val FALLBACK_SECTION = '#'
private val COMBINING_MARK_REGEX = Regex("\\p{M}+")
/**
 * Fixed pinyin keys for these ISO codes replace the generated conversion; the lookup upper-cases
 * the code first.
 */
private val COUNTRY_PINYIN_OVERRIDES = mapOf(
    "PE" to CountryPinyinKeys(fullPinyin = "bilu", initials = "bl"),
    "HN" to CountryPinyinKeys(fullPinyin = "hongdulasi", initials = "hdls"),
    "GY" to CountryPinyinKeys(fullPinyin = "guiyana", initials = "gyn"),
    "GF" to CountryPinyinKeys(fullPinyin = "fashuguiyana", initials = "fsgyn"),
)

fun buildCountryDisplayItems(
    countries: List<WMailCountry>,
    languageCode: String,
): List<CountryDisplayItem> {
    val localizesCountryNames = languageCode == SIMPLIFIED_CHINESE_LANGUAGE ||
        languageCode == TRADITIONAL_CHINESE_LANGUAGE
    return countries
        .map { country -> country.toDisplayItem(languageCode, localizesCountryNames) }
        .sortedWith(
            compareBy<CountryDisplayItem> { it.section == FALLBACK_SECTION }
                .thenBy { it.section }
                .thenBy { it.sortKey }
                .thenBy { normalizeSearchText(it.displayName) }
                .thenBy { it.country.isoCountryCode.uppercase(Locale.ROOT) },
        )
}

fun filterCountryDisplayItems(
    items: List<CountryDisplayItem>,
    query: String,
): List<CountryDisplayItem> {
    val normalizedQuery = normalizeSearchText(query).trim()
    // An empty or whitespace-only query returns the list unchanged.
    if (normalizedQuery.isEmpty()) {
        return items
    }

    // Substring match: query "fr" matches token "france", and for Chinese names it can also hit
    // pinyin initials.
    return items.filter { item ->
        item.searchTokens.any { token -> token.contains(normalizedQuery) }
    }
}

fun availableCountrySections(items: List<CountryDisplayItem>): List<Char> {
    // distinct keeps first-seen order, so on a list from buildCountryDisplayItems the sections
    // come out in sorted order with '#' last.
    return items
        .map { item -> item.section }
        .distinct()
}

private fun WMailCountry.toDisplayItem(
    languageCode: String,
    localizesCountryNames: Boolean,
): CountryDisplayItem {
    val displayName = when (languageCode) {
        SIMPLIFIED_CHINESE_LANGUAGE -> simplifiedChineseName
        TRADITIONAL_CHINESE_LANGUAGE -> traditionalChineseName
        else -> englishName
    }
    val chinesePinyinKeys = if (localizesCountryNames) {
        COUNTRY_PINYIN_OVERRIDES[isoCountryCode.uppercase(Locale.ROOT)]
            ?: CountryPinyinKeys(
                fullPinyin = toPinyin(displayName),
                initials = toPinyinInitials(displayName),
            )
    } else {
        null
    }
    val sortKey = chinesePinyinKeys?.fullPinyin
        ?: removeWhitespace(normalizeSearchText(englishName))
    val normalizedAreaCode = areaCode.removePrefix("+")
    // The area code is indexed with and without '+', so "44" and "+44" both match; empty tokens
    // are dropped before storing.
    val searchTokens = linkedSetOf(
        normalizeSearchText(displayName),
        normalizeSearchText(englishName),
        normalizeSearchText(isoCountryCode),
        normalizeSearchText(normalizedAreaCode),
        normalizeSearchText("+$normalizedAreaCode"),
    )
    chinesePinyinKeys?.let { pinyinKeys ->
        searchTokens += pinyinKeys.fullPinyin
        searchTokens += pinyinKeys.initials
    }
    return CountryDisplayItem(
        country = this,
        displayName = displayName,
        section = firstLatinSection(sortKey),
        sortKey = sortKey,
        searchTokens = searchTokens.filter { it.isNotEmpty() }.toCollection(linkedSetOf()),
    )
}

private fun toPinyin(value: String): String {
    val pinyin = buildString {
        value.forEach { character ->
            if (Pinyin.isChinese(character)) {
                append(Pinyin.toPinyin(character))
            } else if (!character.isWhitespace()) {
                append(character)
            }
        }
    }
    // After accents are stripped, anything that is not a letter or digit, such as a hyphen, is
    // removed.
    return normalizeSearchText(pinyin).filter { it.isLetterOrDigit() }
}

private fun toPinyinInitials(value: String): String {
    val initials = buildString {
        value.forEach { character ->
            when {
                Pinyin.isChinese(character) -> append(Pinyin.toPinyin(character).firstOrNull().toString())
                character.isLetterOrDigit() -> append(character)
            }
        }
    }
    return normalizeSearchText(initials).filter { it.isLetterOrDigit() }
}

private fun normalizeSearchText(value: String): String {
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(COMBINING_MARK_REGEX, "")
        .lowercase(Locale.ROOT)
}

private fun removeWhitespace(value: String): String {
    return value.filterNot { it.isWhitespace() }
}

private fun firstLatinSection(value: String): Char {
    // An empty key, or one starting outside A–Z such as with a digit, falls into '#'.
    val firstCharacter = value.firstOrNull()?.uppercaseChar() ?: return FALLBACK_SECTION
    return if (firstCharacter in 'A'..'Z') firstCharacter else FALLBACK_SECTION
}
