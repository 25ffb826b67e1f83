/*
 * A full-screen contact search built with Jetpack Compose. The page keeps the query text in
 * saveable state and trims it. It uses the trimmed text to filter search items that are prepared
 * once per contact list and language. The top bar edits that state only through the onQueryChange
 * callback, takes focus and shows the keyboard when it first appears, and offers a clear icon.
 * Each result row highlights case-insensitive occurrences of the query in the contact's name.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

import java.util.Locale

@Composable
fun ContactsSearchPage(
    contacts: List<ContactUiModel>,
    onBack: () -> Unit,
    onContactClick: (ContactUiModel) -> Unit,
) {
    // rememberSaveable keeps the typed query across configuration changes such as rotation; plain
    // remember would reset it to empty.
    var query by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // languageCode is read here so it can key the remember below, and a language change rebuilds
    // the search items even when the contact list itself is unchanged.
    val languageCode = LanguageManager.currentLanguageCode()
    // Built only when contacts or languageCode change, not on every keystroke; the lambdas pass
    // displayName() and displayEmail() to buildContactSearchItems for each contact.
    val searchItems = remember(contacts, languageCode) {
        buildContactSearchItems(
            contacts,
            { it.displayName() },
            { it.displayEmail() },
        )
    }
    // The raw query stays in the text field with its spaces, but filtering and highlighting both
    // use the trimmed form, so typing "  ann " searches for "ann".
    val normalizedQuery = query.trim()
    // A query that is empty after trimming skips filterContactSearchItems and yields an empty
    // list, so typing only spaces shows no rows.
    val results = remember(searchItems, normalizedQuery) {
        if (normalizedQuery.isEmpty()) {
            emptyList()
        } else {
            filterContactSearchItems(
                items = searchItems,
                query = normalizedQuery,
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ContactsSearchTopBar(
            query = query,
            onQueryChange = { query = it },
            onBack = onBack,
        )

        // The empty-state message needs a non-blank query, so a blank query falls through to the
        // list branch, which then renders only the top spacer.
        if (normalizedQuery.isNotEmpty() && results.isEmpty()) {
            Text(
                text = LanguageManager.text("search.empty_contacts"),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(24.dp),
                color = colorResource(R.color.c_6b7280),
                fontSize = 14.sp,
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = 600.dp)
                    .fillMaxWidth(),
                state = listState,
            ) {
                // The spacer gets a fixed key so it keeps its identity as result rows are added or
                // removed below it.
                item(key = "top_space") {
                    TopSpace()
                }
                // Rows are keyed by contact id, so scroll position and row state follow each
                // contact when the results change; ids must be unique within results because
                // LazyColumn rejects duplicate keys.
                items(
                    count = results.size,
                    key = { index -> results[index].value.id },
                ) { index ->
                    val item = results[index]
                    ContactsSearchResultItem(
                        item = item,
                        query = normalizedQuery,
                        onClick = { onContactClick(item.value) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ContactsSearchTopBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on Unit, this runs once when the top bar enters composition, not on every
    // recomposition; keyboardController can be null, hence the safe call.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(71.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .height(71.dp)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetImage(
                imageName = "navi_back.png",
                contentDescription = LanguageManager.text("common.back"),
                modifier = Modifier
                    .size(27.dp)
                    .clickable(onClick = onBack),
            )

            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp)
                        .height(39.dp)
                        .background(colorResource(R.color.c_eaedef), RoundedCornerShape(12.dp))
                        .padding(start = 16.dp, end = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The field is fully controlled: it shows the query passed in and reports
                        // edits upward, so the parent's state is the only copy of the text.
                        BasicTextField(
                            value = query,
                            onValueChange = onQueryChange,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester),
                            textStyle = TextStyle(
                                color = colorResource(R.color.c_1f2937),
                                fontSize = 15.sp,
                            ),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(
                                onSearch = { keyboardController?.hide() },
                            ),
                            decorationBox = { innerTextField ->
                                if (query.isEmpty()) {
                                    // The placeholder is drawn only while the query is empty, and
                                    // the real text field is composed after it in the same
                                    // decoration box.
                                    Text(
                                        text = LanguageManager.text("contacts.search_placeholder"),
                                        color = colorResource(R.color.c_9ca3af),
                                        fontSize = 15.sp,
                                    )
                                }
                                innerTextField()
                            },
                        )
                        // Clearing calls onQueryChange with an empty string, which resets the
                        // parent's query; the results then become an empty list through the
                        // blank-query branch.
                        if (query.isNotEmpty()) {
                            AssetImage(
                                imageName = "input_clear.png",
                                contentDescription = LanguageManager.text("mail.search.clear"),
                                modifier = Modifier
                                    .size(20.dp)
                                    .clickable { onQueryChange("") },
                            )
                        }
                    }
                }
        }
    }
}

@Composable
private fun ContactsSearchResultItem(
    item: ContactSearchItem<ContactUiModel>,
    query: String,
    onClick: () -> Unit,
) {
    val contact = item.value
    val name = item.displayName
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(
            name = name,
            colorRes = contact.avatarColorRes,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
        ) {
            Text(
                text = name.highlightedText(query),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The localized template carries an {email} placeholder that is replaced with the
            // item's display email; if the template lacks it, the text appears unchanged.
            Text(
                text = LanguageManager.text("contacts.search_email")
                    .replace("{email}", item.displayEmail),
                color = colorResource(R.color.c_6b7280),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The divider is emitted after the row inside each list item, so every result, including the
    // last, is followed by a line.
    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_171d4b9d))
}

/**
 * Finds matches in lowercase copies made with Locale.ROOT and applies the style spans at those
 * same indices on the original text. For example, "Anna Banana" with query "an" searches "anna
 * banana", finds matches at 0, 6 and 8, and colours [0,2), [6,8) and [8,10).
 */
private fun String.highlightedText(query: String): AnnotatedString {
    // A blank query returns the text unstyled; an empty query would match at every index with zero
    // length and the loop below would never advance.
    if (query.isBlank()) return AnnotatedString(this)
    val normalizedValue = lowercase(Locale.ROOT)
    val normalizedQuery = query.lowercase(Locale.ROOT)
    return buildAnnotatedString {
        append(this@highlightedText)
        var startIndex = normalizedValue.indexOf(normalizedQuery)
        while (startIndex >= 0) {
            addStyle(
                style = SpanStyle(color = Color(0xFF2563EB)),
                start = startIndex,
                end = startIndex + query.length,
            )
            // The next search starts just past the current match, so matches never overlap: "aaa"
            // with query "aa" highlights only [0,2).
            startIndex = normalizedValue.indexOf(normalizedQuery, startIndex + query.length)
        }
    }
}
