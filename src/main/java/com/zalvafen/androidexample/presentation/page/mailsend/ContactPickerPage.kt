/*
 * Lets the user pick mail recipients from departments and contacts, then returns the chosen
 * addresses. ContactPickerPage keeps the search text, the search bar's visibility and a lowercased
 * list of selected emails in saveable state. It merges departments that have a non-blank email
 * with contacts into one list without duplicate emails, filters that list by the query and groups
 * it into sorted sections. It then draws a top bar, a select-all row, the sectioned list and a
 * bottom bar. Each tap assigns a new list to the selection state, so the affected rows redraw, and
 * confirm maps each selected address back to its entry's original casing.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

@Composable
fun ContactPickerPage(
    contacts: List<MailSendContact>,
    departments: List<MailSendDepartment>,
    initialSelectedEmails: List<String>,
    onBack: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    // Search text and search-bar visibility are restored after configuration changes and process
    // recreation.
    var searchText by rememberSaveable { mutableStateOf("") }
    var isSearchVisible by rememberSaveable { mutableStateOf(false) }
    // The selection is stored lowercased and without duplicates, so every membership test below
    // compares lowercase strings. Because the block has no keys, initialSelectedEmails is read
    // only on first composition, and later changes to it are ignored.
    var selectedEmails by rememberSaveable {
        mutableStateOf(initialSelectedEmails.map { it.lowercase() }.distinct())
    }
    // Saving with LazyListState.Saver keeps the list's scroll position across recreation.
    val listState = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }

    // Departments are added before contacts, and distinctBy keeps the first occurrence. A contact
    // whose email matches a department's ignoring case, such as "team@host" against "Team@Host",
    // is therefore dropped. This also makes the lowercase email keys used by the LazyColumn
    // unique.
    val allEntries = remember(contacts, departments) {
        val entries = buildList {
            departments
                .filter { it.email.isNotBlank() }
                .forEach { add(ContactPickerEntry.Department(it)) }
            contacts.forEach { add(ContactPickerEntry.Person(it)) }
        }
        entries.distinctBy { it.email.lowercase() }
    }

    // A blank or whitespace-only query shows every entry. Otherwise the trimmed query is matched
    // case-insensitively against name or email, so " ann " matches the name "Joanna".
    val filteredEntries = remember(allEntries, searchText) {
        val query = searchText.trim()
        if (query.isEmpty()) {
            allEntries
        } else {
            allEntries.filter {
                it.name.contains(query, ignoreCase = true) ||
                    it.email.contains(query, ignoreCase = true)
            }
        }
    }

    // Departments always go under "#". Other entries go under the uppercased first character of
    // their name, and an empty name, or one starting with a space character, falls back to "#".
    // Sections other than "#" compare as plain strings, so "É" sorts after "Z".
    val groupedEntries = remember(filteredEntries) {
        filteredEntries
            .groupBy { entry ->
                when (entry) {
                    is ContactPickerEntry.Department -> "#"
                    else -> entry.name.firstOrNull()?.uppercaseChar()?.toString().orEmpty().ifBlank { "#" }
                }
            }
            // The "#" section sorts before all letters.
            .toSortedMap(compareBy { if (it == "#") "" else it })
    }

    // Select-all covers all entries, not only those left visible by the search, and stays
    // unchecked when there are no entries.
    val selectableEmails = allEntries.map { it.email }
    val allSelected = selectableEmails.isNotEmpty() && selectableEmails.all { it.lowercase() in selectedEmails }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_f8f9fa))
            .statusBarsPadding(),
    ) {
        ContactPickerTopBar(
            query = searchText,
            searchVisible = isSearchVisible,
            onQueryChange = { searchText = it },
            onBack = onBack,
            onSearch = { isSearchVisible = !isSearchVisible },
        )

        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PickerCheckbox(
                checked = allSelected,
                onClick = {
                    selectedEmails = if (allSelected) {
                        // Unchecking removes only addresses that belong to listed entries.
                        // Preselected addresses with no matching entry stay selected.
                        selectedEmails - selectableEmails.map { it.lowercase() }.toSet()
                    } else {
                        (selectedEmails + selectableEmails.map { it.lowercase() }).distinct()
                    }
                },
            )
            Spacer(Modifier.width(16.dp))
            TextLabel(
                text = LanguageManager.text("mail.home.select_all"),
                color = colorResource(R.color.c_2563eb),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header keys start with "section:" and row keys with "entry:", so a section key can
            // never collide with a row key.
            groupedEntries.forEach { (section, entries) ->
                item(key = "section:$section") {
                    TextLabel(
                        text = section,
                        color = colorResource(R.color.c_9ca3af),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .widthIn(max = 600.dp)
                            .fillMaxWidth()
                            .height(44.dp)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                items(entries, key = { "entry:" + it.email.lowercase() }) { entry ->
                    val email = entry.email.lowercase()
                    // checked is captured for this composition, and the click handler toggles
                    // relative to it.
                    val checked = email in selectedEmails
                    ContactPickerItem(
                        entry = entry,
                        checked = checked,
                        onClick = {
                            selectedEmails = if (checked) {
                                selectedEmails - email
                            } else {
                                selectedEmails + email
                            }
                        },
                    )
                }
            }
        }

        // The bottom bar shows and counts only selected addresses that match an entry. The list
        // passed to onConfirm contains every selected address.
        ContactPickerBottomBar(
            selectedEntries = allEntries.filter { it.email.lowercase() in selectedEmails },
            onConfirm = {
                onConfirm(
                    selectedEmails.map { email ->
                        allEntries.firstOrNull { it.email.lowercase() == email }?.email ?: email
                    },
                )
            },
        )
    }
}

/**
 * Toggling search only swaps the title for the text field. The query is not cleared, so a filter
 * typed earlier stays applied after the field is hidden.
 */
@Composable
private fun ContactPickerTopBar(
    query: String,
    searchVisible: Boolean,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onSearch: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssetImage(
            imageName = "navi_back.png",
            contentDescription = LanguageManager.text("common.back"),
            modifier = Modifier
                .size(28.dp)
                .clickable(onClick = onBack),
        )

        if (searchVisible) {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 20.dp),
                textStyle = TextStyle(color = colorResource(R.color.c_1f2937), fontSize = 18.sp),
                singleLine = true,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the field's content only while the
                        // query is blank. inner() must still be called, or the field would neither
                        // show text nor take input.
                        if (query.isBlank()) {
                            TextLabel(
                                text = LanguageManager.text("contacts.search_placeholder"),
                                color = colorResource(R.color.c_9ca3af),
                                fontSize = 18.sp,
                            )
                        }
                        inner()
                    }
                },
            )
        } else {
            TextLabel(
                text = LanguageManager.text("contacts.select_title"),
                color = colorResource(R.color.c_1f2937),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                textAlignCenter = true,
            )
        }

        AssetImage(
            imageName = "navi_search.png",
            contentDescription = LanguageManager.text("contacts.search_placeholder"),
            modifier = Modifier
                .size(28.dp)
                .clickable(onClick = onSearch),
        )
    }
}

/**
 * The whole row and its checkbox both call the same onClick. Department rows hide the email line
 * and show a ">" marker instead.
 */
@Composable
fun ContactPickerItem(
    entry: ContactPickerEntry,
    checked: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .widthIn(max = 600.dp)
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .height(80.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PickerCheckbox(checked = checked, onClick = onClick)
        Spacer(Modifier.width(16.dp))
        PickerAvatar(
            text = entry.name,
            colorRes = entry.avatarColorRes,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
        ) {
            TextLabel(
                text = entry.name,
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            if (entry !is ContactPickerEntry.Department && entry.email.isNotBlank()) {
                TextLabel(
                    text = entry.email,
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 14.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        if (entry is ContactPickerEntry.Department) {
            TextLabel(
                text = ">",
                color = colorResource(R.color.c_9ca3af),
                fontSize = 20.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}

@Composable
private fun ContactPickerBottomBar(
    selectedEntries: List<ContactPickerEntry>,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_ffffff))
            .navigationBarsPadding()
            .padding(horizontal = 32.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // At most five avatars are drawn. With seven selected, five avatars appear, followed
            // by "...".
            selectedEntries.take(5).forEach { entry ->
                PickerAvatar(
                    text = entry.name,
                    colorRes = entry.avatarColorRes,
                    size = 40.dp,
                )
            }
            if (selectedEntries.size > 5) {
                TextLabel(
                    text = "...",
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(colorResource(R.color.c_2563eb))
                .clickable(onClick = onConfirm)
                .padding(horizontal = 24.dp, vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The "{count}" placeholder in the localized label is replaced with the number of
            // shown entries.
            TextLabel(
                text = LanguageManager.text("contacts.ok_count").replace("{count}", selectedEntries.size.toString()),
                color = colorResource(R.color.c_ffffff),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun PickerCheckbox(checked: Boolean, onClick: () -> Unit) {
    // The checkbox is drawn from one of two asset images chosen by checked. It has no content
    // description and handles its own click.
    AssetImage(
        imageName = if (checked) "checkbox_sel.png" else "checkbox_nor.png",
        contentDescription = null,
        modifier = Modifier
            .size(24.dp)
            .clickable(onClick = onClick),
    )
}

@Composable
private fun PickerAvatar(text: String, colorRes: Int, size: Dp = 40.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(colorRes)),
        contentAlignment = Alignment.Center,
    ) {
        // Initials are the first character of up to two whitespace-separated words, kept in their
        // typed case, so "Ada Lovelace King" gives "AL". A blank name trims to "", which splits
        // into [""]. mapNotNull then drops that empty word, so the localized fallback text is
        // shown.
        TextLabel(
            text = text.trim()
                .split(Regex("\\s+"))
                .mapNotNull { it.firstOrNull() }
                .take(2)
                .joinToString("")
                .ifBlank { LanguageManager.text("contacts.avatar_fallback") },
            color = colorResource(R.color.c_ffffff),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Every label ellipsizes overflowing text. Passing null for textAlign leaves Text's default
 * alignment unless centering is requested.
 */
@Composable
private fun TextLabel(
    text: String,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    textAlignCenter: Boolean = false,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        textAlign = if (textAlignCenter) TextAlign.Center else null,
    )
}
