/*
 * Precomputes lowercased, accent-free search tokens for each contact once, then filters by
 * case-insensitive substring matching on every query. buildContactSearchItems should run when the
 * contact list changes, and filterContactSearchItems should run per query on its result. Both
 * names and queries pass through the same normalization, so tokens and query variants stay
 * comparable. Tokens for a name include its full pinyin and its initials, so Chinese names can be
 * found by typing romanized letters.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import java.text.Normalizer
import java.util.Locale
import me.majiajie.tinypinyin.Pinyin

private val CONTACT_COMBINING_MARK_REGEX = Regex("\\p{M}+")

/**
 * 构建联系人搜索项，在此预计算搜索关键字。
 */
internal fun <T> buildContactSearchItems(
    values: List<T>,
    nameSelector: (T) -> String,
    emailSelector: (T) -> String
): List<ContactSearchItem<T>> {
    return values.map { contact ->
        val name = nameSelector(contact)
        val email = emailSelector(contact)
        ContactSearchItem(
            value = contact,
            displayName = name,
            displayEmail = email,
            searchTokens = buildContactSearchTokens(name, email)
        )
    }
}

/**
 * 根据用户输入过滤联系人。
 * 在此只拆分一次 query，而非对每条联系人重复拆分。
 */
internal fun <T> filterContactSearchItems(
    items: List<ContactSearchItem<T>>,
    query: String
): List<ContactSearchItem<T>> {
    // Applying the token normalization to the query lets "José" match "jose". A blank or
    // whitespace-only query returns the original list instance unfiltered.
    val normalizedQuery = query.normalizeContactSearchText().trim()
    if (normalizedQuery.isEmpty()) return items

    // The compact variant drops punctuation and spaces: for example, "john.sm" also searches
    // "johnsm", which matches the compact name token "johnsmith". The two variants collapse into
    // one when they are equal.
    val queryVariants = linkedSetOf(
        normalizedQuery,
        normalizedQuery.toCompactSearchText()
    ).filter { it.isNotEmpty() }.toSet()

    // A contact is kept if any token contains any variant. For example, querying "zs" matches the
    // initials token of 张三.
    return items.filter { item ->
        item.searchTokens.any { token ->
            queryVariants.any { queryToken -> token.contains(queryToken) }
        }
    }
}

private fun buildContactSearchTokens(displayName: String, displayEmail: String): Set<String> {
    val normalizedName = displayName.normalizeContactSearchText()
    val normalizedEmail = displayEmail.normalizeContactSearchText()
    val pinyinKeys = displayName.toPinyinSearchKeys()

    // Empty strings are dropped, and the linked set removes duplicate tokens while keeping
    // insertion order.
    return linkedSetOf(
        normalizedName,
        normalizedName.toCompactSearchText(),
        normalizedEmail,
        normalizedEmail.toCompactSearchText(),
        pinyinKeys.fullPinyin,
        pinyinKeys.initials
    ).filter { it.isNotEmpty() }.toCollection(LinkedHashSet())
}

private fun String.toPinyinSearchKeys(): ContactPinyinKeys {
    val fullPinyin = StringBuilder()
    val initials = StringBuilder()

    // For example, "张 三" gives "zhangsan" and "zs". Non-Chinese letters and digits go whole into
    // both keys, so "Amy" gives "amy" as its initials.
    forEach { char ->
        when {
            // 中文：转拼音
            Pinyin.isChinese(char) -> {
                val py = Pinyin.toPinyin(char)
                fullPinyin.append(py)
                py.firstOrNull()?.let { initials.append(it) }
            }
            // 非中文且为字母/数字：直接保留
            char.isLetterOrDigit() -> {
                fullPinyin.append(char)
                initials.append(char)
            }
            // 空格、标点等：完全跳过
        }
    }

    return ContactPinyinKeys(
        fullPinyin = fullPinyin.toString().normalizeContactSearchText().toCompactSearchText(),
        initials = initials.toString().normalizeContactSearchText().toCompactSearchText()
    )
}

private fun String.normalizeContactSearchText(): String {
    // NFD splits characters such as "é" into a base letter plus a combining mark, and the regex
    // then removes the mark. Locale.ROOT avoids locale-specific case rules.
    val normalized = Normalizer.normalize(this, Normalizer.Form.NFD)
    return normalized.replace(CONTACT_COMBINING_MARK_REGEX, "").lowercase(Locale.ROOT)
}

private fun String.toCompactSearchText(): String {
    // Keeps only letters and digits, removing spaces, dots and "@".
    return filter { char -> char.isLetterOrDigit() }
}
