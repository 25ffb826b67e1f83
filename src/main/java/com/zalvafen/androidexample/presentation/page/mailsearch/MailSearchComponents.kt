/*
 * Builds the Compose pieces of a search page that looks up both contacts and mail: a top bar with
 * the query field, a two-tab switch, a contact result list, a mail result list, an empty state and
 * a detail pane for one mail. None of these composables holds the query, tab, list scroll or
 * selection; the caller owns all of them and passes them in, and user actions go back out through
 * callbacks. Contact results are filtered here from the query, while mail results arrive already
 * found as rows. Both lists color query matches through toSearchHighlighted or the highlightQuery
 * passed on to MailMessageItem.
 */
package com.zalvafen.androidexample.presentation.page.mailsearch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.contacts.buildContactSearchItems
import com.zalvafen.androidexample.presentation.page.contacts.filterContactSearchItems
import com.zalvafen.androidexample.presentation.page.contacts.ContactUiModel
import com.zalvafen.androidexample.presentation.page.contacts.ContactAvatar
import com.zalvafen.androidexample.presentation.page.mail.formatMailListDate
import com.zalvafen.androidexample.presentation.page.mail.MailDetailPane
import com.zalvafen.androidexample.presentation.page.mail.MailMessageItem
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailTopBar
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem
import com.zalvafen.androidexample.presentation.viewmodel.MailListRow

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Draws the contact and mail tabs side by side, each weight 1f so each takes half the row width.
 * Tapping a tab only reports the chosen MailSearchTab through onTabSelected, so the selection
 * changes only when the caller feeds a new selectedTab back in.
 */
@Composable
fun MailSearchTabs(
    selectedTab: MailSearchTab,
    onTabSelected: (MailSearchTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        MailSearchTabItem(
            text = LanguageManager.text("search.section.contacts"),
            selected = selectedTab == MailSearchTab.CONTACTS,
            onClick = { onTabSelected(MailSearchTab.CONTACTS) },
            modifier = Modifier.weight(1f),
        )
        MailSearchTabItem(
            text = LanguageManager.text("tab.mail"),
            selected = selectedTab == MailSearchTab.MAIL,
            onClick = { onTabSelected(MailSearchTab.MAIL) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Fills the 48dp parent height: the label box takes the weight 1f rest (46dp) and a 2dp underline
 * sits below it. The underline is drawn transparent rather than removed when unselected, so the
 * label keeps the same position whether the tab is selected or not.
 */
@Composable
private fun MailSearchTabItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = colorResource(if (selected) R.color.c_1f2937 else R.color.c_6b7280),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Underline indicator for the selected tab
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(
                    if (selected) colorResource(R.color.c_2563eb) else Color.Transparent,
                ),
        )
    }
}

/**
 * Filters contacts against the trimmed query and lists the matches, keyed by contact id, so those
 * ids must be unique within the results or LazyColumn rejects the duplicate keys.
 */
@Composable
fun MailSearchContactsList(
    contacts: List<ContactUiModel>,
    query: String,
    listState: LazyListState,
    onContactClick: (ContactUiModel) -> Unit,
    modifier: Modifier = Modifier,
) {
    val normalizedQuery = query.trim()
    val languageCode = LanguageManager.currentLanguageCode()
    // The language code is a key so the search items are rebuilt when the language changes
    val searchItems = remember(contacts, languageCode) {
        buildContactSearchItems(contacts, { it.displayName() }, { it.displayEmail() })
    }
    // An empty or whitespace-only query gives no results at all, rather than every contact.
    val results = remember(searchItems, normalizedQuery) {
        if (normalizedQuery.isEmpty()) {
            emptyList()
        } else {
            filterContactSearchItems(searchItems, normalizedQuery)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // The empty-state picture appears only for a real query with no matches; a blank query
        // falls through to an empty LazyColumn, leaving the pane blank.
        if (normalizedQuery.isNotEmpty() && results.isEmpty()) {
            MailSearchEmptyState()
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                // Each item shows the displayName and displayEmail held by the filtered search
                // item, not values re-read from the contact, and the same trimmed query is passed
                // for highlighting.
                items(
                    count = results.size,
                    key = { index -> results[index].value.id },
                    itemContent = { index ->
                        val scaledItem = results[index]
                        val contact = scaledItem.value
                        MailSearchContactItem(
                            contact = contact,
                            name = scaledItem.displayName,
                            email = scaledItem.displayEmail,
                            highlightQuery = normalizedQuery,
                            onClick = { onContactClick(scaledItem.value) },
                        )
                    },
                )
            }
        }
    }
}

/**
 * One 78dp contact row: avatar, then name over email, each cut to one line with an ellipsis. The
 * divider uses the same 24dp side inset as the row padding so it lines up with the content.
 */
@Composable
private fun MailSearchContactItem(
    contact: ContactUiModel,
    name: String,
    email: String,
    highlightQuery: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(78.dp)
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            ContactAvatar(name = name, colorRes = contact.avatarColorRes)
            Spacer(modifier = Modifier.width(16.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = toSearchHighlighted(name, highlightQuery),
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = toSearchHighlighted(email, highlightQuery),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 24.dp),
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d),
        )
    }
}

// Colors every case-insensitive occurrence of the query in the text
private fun toSearchHighlighted(text: String, query: String): AnnotatedString {
    // The query is trimmed again here, so a caller passing an untrimmed string still matches; a
    // blank keyword returns the text unstyled.
    val keyword = query.trim()
    if (keyword.isEmpty()) return AnnotatedString(text)

    // Walks the text left to right, copying the plain stretch before each match and then the match
    // in the highlight color. For text "Banana" and query "an": matches at 1 and 3 give "B",
    // styled "an", styled "an", then the plain tail "a".
    return buildAnnotatedString {
        var currentIndex = 0
        while (currentIndex < text.length) {
            // Matching ignores case, but the styled part is cut from the text itself, so the text
            // keeps its own capitals.
            val matchIndex = text.indexOf(keyword, startIndex = currentIndex, ignoreCase = true)
            if (matchIndex < 0) {
                append(text.substring(currentIndex))
                break
            }

            append(text.substring(currentIndex, matchIndex))
            withStyle(
                SpanStyle(
                    color = Color(0xFF2563EB),
                ),
            ) {
                append(text.substring(matchIndex, matchIndex + keyword.length))
            }
            // Searching resumes right after the match, so matches never overlap; when a match ends
            // the text, the loop exits without appending an empty tail.
            currentIndex = matchIndex + keyword.length
        }
    }
}

/**
 * The search bar: a back icon, then a rounded field with placeholder and clear icon. Every
 * keystroke goes to onQueryChange, while onSearch fires only from the keyboard's search action.
 */
@Composable
fun MailSearchTopBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .padding(end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The clickable sits before the 12dp padding, so the whole 48dp square takes taps while
        // the image draws at 24dp.
        AssetImage(
            imageName = "navi_back.png",
            contentDescription = LanguageManager.text("mail.search.back"),
            modifier = Modifier
                .size(48.dp)
                .clickable(onClick = onBack)
                .padding(12.dp),
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .background(
                    color = colorResource(R.color.c_edeff2),
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(start = 12.dp, end = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                modifier = Modifier.fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field shows only the query given by the caller; if onQueryChange does not
                // write the new text back into query, typing has no visible effect.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    textStyle = TextStyle(
                        color = colorResource(R.color.c_1f2937),
                        fontSize = 14.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder is drawn under the inner field only while the query
                            // is empty. It reads as the placeholder text, a space, then the
                            // contacts and mail labels joined by a slash.
                            if (query.isEmpty()) {
                                Text(
                                    text = buildString {
                                        append(LanguageManager.text("search.placeholder"))
                                        append(" ")
                                        append(
                                            listOf(
                                                LanguageManager.text("search.section.contacts"),
                                                LanguageManager.text("tab.mail"),
                                            ).joinToString(separator = "/"),
                                        )
                                    },
                                    color = colorResource(R.color.c_9ca3af),
                                    fontSize = 14.sp,
                                )
                            }
                            innerTextField()
                        }
                    },
                )

                // The clear icon exists only with text present and clears by sending an empty
                // string through the same onQueryChange path as typing. Its 28dp tap area holds a
                // 14dp image after the 7dp padding.
                if (query.isNotEmpty()) {
                    AssetImage(
                        imageName = "input_clear.png",
                        contentDescription = LanguageManager.text("mail.search.clear"),
                        modifier = Modifier
                            .size(28.dp)
                            .clickable { onQueryChange("") }
                            .padding(7.dp),
                    )
                }
            }
        }
    }
}

/**
 * Lists mail rows found by the search. Keys join folder path and uid, so the same uid in two
 * folders stays distinct, but a pair repeated in rows would break the LazyColumn.
 */
@Composable
fun MailSearchResultsList(
    rows: List<MailListRow>,
    query: String,
    selectedUid: Long?,
    selectedFolderPath: String?,
    onRowClick: (MailListRow) -> Unit,
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no rows, the empty state shows only for a non-blank query; a blank query leaves the
        // pane empty.
        if (rows.isEmpty()) {
            if (query.isNotBlank()) {
                MailSearchEmptyState()
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                items(
                    count = rows.size,
                    key = { index -> "${rows[index].folderPath}:${rows[index].message.uid()}" },
                    itemContent = { index ->
                        val row = rows[index]
                        val isSelected = row.message.uid() == selectedUid &&
                            row.folderPath == selectedFolderPath
                        MailSearchResultItem(
                            row = row,
                            selected = isSelected,
                            highlightQuery = query,
                            onClick = { onRowClick(row) },
                        )
                    },
                )
            }
        }
    }
}

/**
 * Turns one MailListRow into the display values MailMessageItem needs: the name shown, subject,
 * dates, flags and avatar color.
 */
@Composable
private fun MailSearchResultItem(
    row: MailListRow,
    selected: Boolean,
    highlightQuery: String,
    onClick: () -> Unit,
) {
    val header = row.message.header()
    val from = header?.from()
    // The sender shows the trimmed display name, or the mailbox part when that name is blank; with
    // no header both are empty.
    val senderName = from?.displayName()?.trim()
        .orEmpty()
        .ifBlank { from?.mailbox().orEmpty() }
    // A non-blank extracted subject wins, then the raw subject, then the localized fallback when
    // both are blank.
    val subject = header?.extractedSubject()
        ?.takeIf { it.isNotBlank() }
        ?: header?.subject().orEmpty().ifBlank { LanguageManager.text("mail.detail.subject_fallback") }
    val preview = row.preview
    val time = formatMailListDate(header?.date())
    val scheduledTime = row.scheduledAtMillis?.let { formatSearchScheduledMailDate(it) }
    // Flags from both sources are OR-ed, so a bit set in either the current or the original flags
    // counts.
    val rawFlags = row.message.flags() or row.message.originalFlags()
    val sessionManager = MailSessionManager.getInstance()
    // 0x10 is the draft flag
    val isDraft = row.folderPath == sessionManager.draftsFolderPath ||
        (rawFlags and 0x10) != 0
    val isSent = row.folderPath == sessionManager.sentFolderPath
    // Drafts and sent mails show their recipients instead of the sender
    val recipientName = if (isDraft || isSent) {
        // Recipients come from To; only when To is empty are Cc and Bcc used instead, Cc first.
        val recipientAddresses = header?.to().orEmpty().ifEmpty {
            header?.cc().orEmpty() + header?.bcc().orEmpty()
        }
        // Each address shows its trimmed display name or else its mailbox; addresses blank in both
        // are dropped before joining with ", ".
        recipientAddresses.mapNotNull {
            it.displayName()?.trim().orEmpty().ifBlank { it.mailbox().orEmpty() }.takeIf(String::isNotBlank)
        }.joinToString(", ")
    } else {
        senderName
    }
    // This reads as (not draft and not sent) or a non-blank recipient name. Received mail always
    // counts as having a recipient, even with a blank sender. A draft with no usable addresses
    // gives false, so the row shows the no-recipient text, the no-recipient avatar label and the
    // grey avatar color.
    val hasRecipient = !isDraft && !isSent || recipientName.isNotBlank()
    val displayName = if (hasRecipient) recipientName else LanguageManager.text("mail.list.no_recipient")
    // 0x4 is the flagged (starred) flag
    val isStarred = (rawFlags and 4) != 0
    // A read receipt mark shows only for mail in the sent folder that carries the $MDNReceived
    // custom flag, matched without regard to case.
    val isReadReceiptReceived = row.folderPath == sessionManager.sentFolderPath &&
        row.message.customFlags().orEmpty().any { it.equals("\$MDNReceived", ignoreCase = true) }
    val avatarColor = if (hasRecipient) {
        // The avatar color is keyed on the first character of the shown name, falling back to a
        // fixed color resource when avatarColor gives null.
        MyApplication.avatarColor(displayName.take(1))?.let { Color(it) } ?: colorResource(R.color.c_2563eb)
    } else {
        colorResource(R.color.c_9ca3af)
    }
    MailMessageItem(
        sender = displayName,
        subject = subject,
        date = time,
        preview = preview,
        avatarColor = avatarColor,
        onClick = onClick,
        avatarText = if (hasRecipient) null else LanguageManager.text("mail.list.no_recipient_avatar"),
        selected = selected,
        starred = isStarred,
        attachments = row.attachments,
        scheduledDate = scheduledTime,
        showReadReceiptReceived = isReadReceiptReceived,
        starIconName = "mail_starrd.png",
        highlightQuery = highlightQuery,
    )
}

/**
 * Shown when a non-blank query found nothing: a picture and a line of text, pinned 64dp from the
 * top.
 */
@Composable
private fun MailSearchEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 64.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AssetImage(
            imageName = "empty_data.png",
            contentDescription = LanguageManager.text("search.empty_results"),
            modifier = Modifier.size(80.dp),
        )
        Text(
            text = LanguageManager.text("search.empty_results"),
            modifier = Modifier.padding(top = 12.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 14.sp,
        )
    }
}

/**
 * Formats a scheduled send time as the localized today label plus HH:mm when it falls on today's
 * calendar day, otherwise as MM-dd plus HH:mm, both in the default time zone. The year is never
 * printed, so the same month and day in another year reads the same.
 */
private fun formatSearchScheduledMailDate(timeMillis: Long): String {
    val scheduledCalendar = Calendar.getInstance().apply { timeInMillis = timeMillis }
    val todayCalendar = Calendar.getInstance()
    val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMillis))
    // Era, year and day of year are compared together; day of year alone would match the same day
    // in a different year.
    val sameDay = scheduledCalendar.get(Calendar.ERA) == todayCalendar.get(Calendar.ERA) &&
        scheduledCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
        scheduledCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)
    return if (sameDay) {
        "${LanguageManager.text("mail.list.date.today")} $timeText"
    } else {
        "${SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(timeMillis))} $timeText"
    }
}

/**
 * Puts the detail top bar, with back and previous/next navigation, above MailDetailPane. Every
 * other action is passed straight through, and each callback defaults to doing nothing.
 */
@Composable
fun MailSearchDetailPane(
    row: MailListRow?,
    detailState: MailDetailUiState?,
    adaptiveState: AdaptiveLayoutState,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    canNavigatePrevious: Boolean = false,
    canNavigateNext: Boolean = false,
    onNavigatePrevious: () -> Unit = {},
    onNavigateNext: () -> Unit = {},
    onReply: () -> Unit = {},
    onForward: () -> Unit = {},
    onDelete: () -> Unit = {},
    onMore: () -> Unit = {},
    onToggleStarred: () -> Unit = {},
    folders: List<MailFolderItem> = emptyList(),
    currentFolderPath: String = "",
    onMoveMail: (String) -> Unit = {},
    onCreateFolder: (String) -> Unit = {},
    onToggleRead: () -> Unit = {},
    onReadReceiptDecision: (Boolean) -> Unit = {},
    onReplyAll: () -> Unit = {},
    onRecall: () -> Unit = {},
    onEditDraft: () -> Unit = {},
    isStarredFolder: Boolean = false,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MailDetailTopBar(
            onBack = onBack,
            canNavigatePrevious = canNavigatePrevious,
            canNavigateNext = canNavigateNext,
            onNavigatePrevious = onNavigatePrevious,
            onNavigateNext = onNavigateNext,
        )
        // The pane's own top bar is turned off because MailDetailTopBar is already drawn above it.
        // With no row, detailState is forced to null, so a detail state is never shown without its
        // message.
        MailDetailPane(
            detailState = if (row == null) null else detailState,
            message = row?.message,
            adaptiveState = adaptiveState,
            modifier = Modifier.weight(1f),
            showTopBar = false,
            onReply = onReply,
            onForward = onForward,
            onDelete = onDelete,
            onMore = onMore,
            onToggleStarred = onToggleStarred,
            folders = folders,
            currentFolderPath = currentFolderPath,
            onMoveMail = onMoveMail,
            onCreateFolder = onCreateFolder,
            onToggleRead = onToggleRead,
            onReplyAll = onReplyAll,
            onRecall = onRecall,
            onEditDraft = onEditDraft,
            isStarredFolder = isStarredFolder,
            onReadReceiptDecision = onReadReceiptDecision,
        )
    }
}
