/*
 * Builds the Compose UI for the contacts screen: two top bars and a scrolling directory that lists
 * an optional organization entry, departments, contacts grouped under letter headers, and a
 * synced-count footer. The directory sorts contacts with sectionLabel and then uses the same
 * function to decide where headers go, so the two stay in step. The row composables share one
 * look: a 40dp rounded icon or avatar tile, a weighted single-line title, and a ContactsDivider
 * below. Every visible string comes from LanguageManager keys, and blank names fall back to
 * localized labels.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.toAvatarInitials

/**
 * The outer Box paints the 44dp strip across the full width. The inner Row is capped at 600dp and
 * centered, so on wide screens the title and icons stay in a centered column while the background
 * still spans edge to edge.
 */
@Composable
fun ContactsMainTopBar(
    onSearch: () -> Unit,
    onAdd: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f makes the title take all space the icons leave, which pushes the two icons
            // against the end padding.
            Text(
                text = LanguageManager.text("contacts.title"),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            AssetImage(
                imageName = "navi_search.png",
                contentDescription = LanguageManager.text("contacts.search_placeholder"),
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onSearch)
            )
            // This fixed 24dp spacer matches the 24dp spacedBy gap in ContactsOrganizationTopBar,
            // so the icon pair looks the same in both bars.
            Spacer(modifier = Modifier.width(24.dp))
            AssetImage(
                imageName = "navi_add_contact.png",
                contentDescription = LanguageManager.text("contacts.add_title"),
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onAdd)
            )
        }
    }
}

/**
 * This bar uses a Box that overlays aligned children instead of a Row. That keeps the title
 * centered on the bar itself, whatever the widths of the back button and the action icons.
 */
@Composable
fun ContactsOrganizationTopBar(
    title: String,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onAdd: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Padding comes before size and clickable, so the 24dp start inset is not part of the
            // tap target. Only the 27dp icon responds to onBack.
            AssetImage(
                imageName = "navi_back.png",
                contentDescription = LanguageManager.text("common.back"),
                modifier = Modifier
                    .align(
                        Alignment.CenterStart
                    )
                    .padding(start = 24.dp)
                    .size(27.dp)
                    .clickable(onClick = onBack)
            )
            // The 112dp padding on both sides keeps the centered title clear of the icons, and it
            // ellipsizes before reaching them. The right cluster takes 24 end padding + 24 + 24
            // gap + 24 = 96dp, and the left takes 24 + 27 = 51dp. A blank title shows the
            // shared-book label instead.
            Text(
                text = if (title.isBlank()) LanguageManager.text("contacts.shared_book") else title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 112.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AssetImage(
                    imageName = "navi_search.png",
                    contentDescription = LanguageManager.text("contacts.search_placeholder"),
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(onClick = onSearch)
                )
                AssetImage(
                    imageName = "navi_add_contact.png",
                    contentDescription = LanguageManager.text("contacts.add_title"),
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(onClick = onAdd)
                )
            }
        }
    }
}

/**
 * Items are emitted in this order: top spacer, organization row (only when showOrganizationEntry
 * is true), departments in the order given, sorted contacts with headers, and the synced footer.
 * Each item has a string key, so scroll position in listState follows items across updates.
 */
@Composable
fun ContactsDirectoryList(
    contacts: List<ContactUiModel>,
    departments: List<ContactDepartmentUiModel>,
    syncedCount: Int,
    listState: LazyListState,
    showOrganizationEntry: Boolean,
    organizationName: String,
    onOrganizationClick: () -> Unit,
    onDepartmentClick: (ContactDepartmentUiModel) -> Unit,
    onContactClick: (ContactUiModel) -> Unit
) {
    // Contacts are sorted by section label first, so all contacts sharing a label are next to each
    // other; the header loop below depends on that. Ties are broken by lowercase name, then by
    // lowercase emailKey. The sort runs again on every recomposition.
    val sortedContacts = contacts.sortedWith(
        compareBy<ContactUiModel> { sectionLabel(it.displayName()) }
            .thenBy { it.displayName().lowercase() }
            .thenBy { it.emailKey.lowercase() }
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        contentAlignment = Alignment.TopCenter
    ) {
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(),
            state = listState
        ) {
            item(key = "top_space") {
                Spacer(modifier = Modifier.height(24.dp))
            }
            if (showOrganizationEntry) {
                item(key = "organization") {
                    ContactsOrganizationItem(
                        organizationName = organizationName,
                        onClick = onOrganizationClick
                    )
                }
            }
            // Keys are built from department.path, so paths must be unique within the list.
            // LazyColumn rejects duplicate keys.
            items(departments, key = { "department:${it.path}" }) { department ->
                ContactsDepartmentItem(
                    department = department,
                    onClick = { onDepartmentClick(department) }
                )
            }
            // Each contact's label is compared with the previous contact's label. For index 0,
            // getOrNull returns null, so the first contact always gets a header. For example,
            // "alice", "Bob", "bella" sort to alice(A), bella(B), Bob(B). That gives headers A and
            // B, with none before Bob.
            sortedContacts.forEachIndexed { index, contact ->
                val section = sectionLabel(contact.displayName())
                val previousSection = sortedContacts.getOrNull(index - 1)?.let { sectionLabel(it.displayName()) }
                if (section != previousSection) {
                    // Because the sort keeps each label contiguous, each label produces at most
                    // one header, so "section:" keys do not repeat.
                    item(key = "section:$section") {
                        ContactsSectionHeader(section)
                    }
                }
                // The key lowercases emailKey, so contacts must be unique by emailKey ignoring
                // case. For example, "A@x" and "a@x" would produce the same key.
                item(key = "contact:${contact.emailKey.lowercase()}") {
                    ContactsPersonItem(
                        contact = contact,
                        onClick = { onContactClick(contact) }
                    )
                }
            }
            // The footer is always added, even when there are no contacts or departments.
            item(key = "synced") {
                ContactsSyncedCount(syncedCount)
            }
        }
    }
}

/**
 * Shows the organization as a tappable row: a blue icon tile, the name, and a trailing arrow.
 */
@Composable
private fun ContactsOrganizationItem(
    organizationName: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(73.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colorResource(R.color.c_3b82f6)),
            contentAlignment = Alignment.Center
        ) {
            AssetImage(
                imageName = "contact_address_book.png",
                contentDescription = null,
                modifier = Modifier.size(21.dp)
            )
        }
        // A blank or whitespace-only organization name falls back to the localized shared-book
        // label, the same fallback the organization top bar uses.
        Text(
            text = organizationName.ifBlank { LanguageManager.text("contacts.shared_book") },
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        AssetImage(
            imageName = "item_arrow_right.png",
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
    // The divider sits outside the clickable Row, so it is not part of the tap area. It is still
    // emitted inside the same lazy item.
    ContactsDivider()
}

/**
 * Uses the same layout as the organization row, with a department icon and the department's
 * displayName as the title.
 */
@Composable
private fun ContactsDepartmentItem(
    department: ContactDepartmentUiModel,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(73.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colorResource(R.color.c_3b82f6)),
            contentAlignment = Alignment.Center
        ) {
            AssetImage(
                imageName = "contact_org_department.png",
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
        Text(
            text = department.displayName(),
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        AssetImage(
            imageName = "item_arrow_right.png",
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
    ContactsDivider()
}

/**
 * The 44dp box with bottom-start alignment keeps the small letter label near the rows below it,
 * leaving the extra height as space above.
 */
@Composable
private fun ContactsSectionHeader(section: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.BottomStart
    ) {
        Text(
            text = section,
            color = colorResource(R.color.c_6b7280),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.92.sp
        )
    }
}

/**
 * The caller's modifier comes first in the chain. Anything it adds is applied before the fixed
 * width, height, background and click handling.
 */
@Composable
private fun ContactsPersonItem(
    contact: ContactUiModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // displayName is read once and shared by the avatar initials and the title line.
    val name = contact.displayName()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement =Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar background comes from the contact's avatarColorRes, which must be a color
        // resource id for colorResource to resolve it.
        ContactAvatar(
            name = name,
            colorRes = contact.avatarColorRes
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = contact.displayEmail(),
                color = colorResource(R.color.c_6b7280),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
    ContactsDivider()
}

/**
 * Public so other screens can reuse the same tile. The initials come from name.toAvatarInitials,
 * with the localized avatar fallback passed in for names it cannot use.
 */
@Composable
fun ContactAvatar(
    name: String,
    colorRes: Int
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(colorRes)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = name.toAvatarInitials(LanguageManager.text("contacts.avatar_fallback")),
            color = colorResource(R.color.c_ffffff),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun ContactsSyncedCount(count: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.TopCenter
    ) {
        // Only the literal "{count}" token is replaced. If a translation leaves that token out,
        // the number is simply not shown.
        Text(
            text = LanguageManager.text("contacts.synced").replace("{count}", count.toString()),
            modifier = Modifier.padding(top = 20.dp),
            color = colorResource(R.color.c_9ca3af),
            fontSize = 14.sp
        )
    }
}

/**
 * The 16dp inset on both sides matches the rows' horizontal padding, so dividers line up with row
 * content and not the screen edges.
 */
@Composable
private fun ContactsDivider() {
    HorizontalDivider(
        modifier = Modifier
            .padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = colorResource(R.color.c_171d4b9d)
    )
}

/**
 * Trims the name, takes its first character, and returns it uppercased as a String. For example, "
 * émile" gives "É" and "3M" gives "3". An empty or blank name gives the localized avatar fallback.
 * The sort comparator and the header check both call this, so it must return the same label for
 * the same name.
 */
private fun sectionLabel(name: String): String {
    return name.trim()
        .firstOrNull()
        ?.uppercaseChar()
        ?.uppercase()
        ?: LanguageManager.text("contacts.avatar_fallback")
}
