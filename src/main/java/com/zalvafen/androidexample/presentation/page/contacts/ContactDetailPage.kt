/*
 * Renders a contact's detail screen in Compose: a top bar with a back icon and an optional
 * overflow menu, a card with avatar, name and email, two action buttons, and a bottom delete
 * confirmation sheet drawn over the page. ContactDetailPage holds the only state, two saveable
 * flags for the menu popup and the delete sheet, and passes them down with lambdas that change
 * them. Choosing delete in the menu closes the popup and opens the sheet, and only the sheet's
 * delete row calls onDeleteConfirmed. Every outcome (back, edit, delete, compose, view mails) goes
 * to the caller's callbacks, and all visible text comes from LanguageManager keys.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.toAvatarInitials

/**
 * Edit and delete are reachable only through the overflow menu, which appears only when canManage
 * is true; the other three callbacks are always wired.
 */
@Composable
fun ContactDetailPage(
    contact: ContactUiModel,
    canManage: Boolean,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDeleteConfirmed: () -> Unit,
    onWriteMail: () -> Unit,
    onViewMails: () -> Unit
) {
    // rememberSaveable keeps both flags through configuration changes, so an open menu or sheet is
    // shown again after, for example, a rotation.
    var showMoreMenu by rememberSaveable { mutableStateOf(false) }
    var showDeleteSheet by rememberSaveable { mutableStateOf(false) }

    // Enabled only while the sheet is shown, so back closes the sheet instead of leaving the page;
    // with the sheet hidden, back goes to whatever handler is further out.
    BackHandler(enabled = showDeleteSheet) {
        showDeleteSheet = false
    }

    // The sheet is composed after the Column in this Box, so it is drawn on top of the whole page,
    // top bar included.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorResource(R.color.c_edf1f7)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The edit and delete lambdas clear showMoreMenu before acting, so the saved flag does
            // not reopen the popup when the page is shown again.
            ContactDetailTopBar(
                canManage = canManage,
                showMoreMenu = showMoreMenu,
                onBack = onBack,
                onMoreClick = { showMoreMenu = true },
                onMoreDismiss = { showMoreMenu = false },
                onEdit = {
                    showMoreMenu = false
                    onEdit()
                },
                onDelete = {
                    showMoreMenu = false
                    showDeleteSheet = true
                }
            )

            ContactDetailContent(
                contact = contact,
                onWriteMail = onWriteMail,
                onViewMails = onViewMails
            )
        }

        // The sheet exists only while the flag is true; clearing the flag from back, the scrim,
        // cancel or confirm removes it from composition.
        if (showDeleteSheet) {
            // onConfirm hides the sheet before calling onDeleteConfirmed, so the sheet is already
            // closed whatever the caller then does.
            ContactDeleteConfirmation(
                contactName = contact.displayName(),
                onDismiss = { showDeleteSheet = false },
                onConfirm = {
                    showDeleteSheet = false
                    onDeleteConfirmed()
                }
            )
        }
    }
}

@Composable
private fun ContactDetailTopBar(
    canManage: Boolean,
    showMoreMenu: Boolean,
    onBack: () -> Unit,
    onMoreClick: () -> Unit,
    onMoreDismiss: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val density = LocalDensity.current
    // The margin is turned into whole pixels because the position provider works in pixels; at a
    // density of 2.5, 10dp becomes 25px.
    val verticalMarginPx = with(density) { 10.dp.roundToPx() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(color = colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center
    ) {
        // The inner Box caps the bar's content at 600dp, and the outer Box's center alignment
        // keeps it centred on wider screens.
        Box(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .height(44.dp)
        ) {
            AssetImage(
                imageName = "navi_back.png",
                contentDescription = LanguageManager.text("common.back"),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp)
                    .size(28.dp)
                    .clickable { onBack() }
            )

            // The 72dp side padding keeps the title clear of both icons, which take 16dp of inset
            // plus 28dp of width (44dp); long titles are cut to one line with an ellipsis.
            Text(
                text = LanguageManager.text("contacts.detail_title"),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 72.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            if (canManage) {
                // The icon and the popup share this Box, so the Box is the popup's anchor.
                Box(contentAlignment = Alignment.TopStart, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp)) {
                    AssetImage(
                        imageName = "navi_more.png",
                        contentDescription = LanguageManager.text("contacts.more"),
                        modifier = Modifier.size(28.dp).clickable { onMoreClick() }
                    )

                    if (showMoreMenu) {
                        // Keyed on verticalMarginPx, so the provider is built again only when the
                        // pixel margin changes, for example after a density change.
                        val popupPositionProvider = remember(verticalMarginPx) {
                            ContactMoreMenuPositionProvider(verticalMarginPx)
                        }
                        // A focusable popup takes input, so a back press or a tap outside it
                        // reaches onMoreDismiss and clears showMoreMenu.
                        Popup(
                            popupPositionProvider = popupPositionProvider,
                            onDismissRequest = onMoreDismiss,
                            properties = PopupProperties(focusable = true)
                        ) {
                            ContactMoreMenu(
                                onEdit = onEdit,
                                onDelete = onDelete
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ContactDetailContent(
    contact: ContactUiModel,
    onWriteMail: () -> Unit,
    onViewMails: () -> Unit
) {
    // The 600dp cap matches the top bar; the 50dp bottom padding is space below the second button,
    // and the gray page background shows below this Column.
    Column(
        modifier = Modifier
            .widthIn(max = 600.dp)
            .fillMaxWidth()
            .background(color = colorResource(R.color.c_f8f9fa))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 50.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card has a fixed height of 260dp, and the avatar and text block are centred inside
        // it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .border(
                    width = 1.dp,
                    color = colorResource(R.color.c_e5e7eb),
                    shape = RoundedCornerShape(22.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 32dp corner radius on an 80dp box is less than half the side (40dp), so the
                // avatar is a rounded square rather than a circle.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(RoundedCornerShape(32.dp))
                        .background(color = colorResource(contact.avatarColorRes)),
                    contentAlignment = Alignment.Center
                ) {
                    // The initials are taken from the same displayName shown below, and the
                    // localized fallback text is passed to the helper.
                    Text(
                        text = contact.displayName().toAvatarInitials(LanguageManager.text("contacts.avatar_fallback")),
                        color = colorResource(R.color.c_ffffff),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Name and email are each held to one line with an ellipsis, so the
                    // fixed-height card does not grow.
                    Text(
                        text = contact.displayName(),
                        color = colorResource(R.color.c_1f2937),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = contact.displayEmail(),
                        color = colorResource(R.color.c_6b7280),
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(36.dp))

        // The filled primary button opens compose; the second button below it uses a tinted
        // background with the primary color as its text color.
        ContactDetailButton(
            text = LanguageManager.text("mail.home.compose"),
            backgroundColor = colorResource(R.color.c_2563eb),
            textColor = colorResource(R.color.c_ffffff),
            onClick = onWriteMail
        )

        Spacer(modifier = Modifier.height(24.dp))

        ContactDetailButton(
            text = LanguageManager.text("contacts.view_mails"),
            backgroundColor = colorResource(R.color.c_1a2563eb),
            textColor = colorResource(R.color.c_2563eb),
            onClick = onViewMails
        )
    }
}

/**
 * Padding is applied before fillMaxWidth, so the button sits 16dp inside its parent's own 16dp
 * padding; in a 600dp column the content is 568dp wide and the button 536dp.
 */
@Composable
private fun ContactDetailButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    // clickable comes after clip and background, so only the rounded 48dp area responds and the
    // outer padding does not.
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(color = backgroundColor)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 12.dp),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Fixed at 190dp wide; shadow is applied before clip so the shadow is drawn outside the clipped
 * shape.
 */
@Composable
private fun ContactMoreMenu(
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(190.dp)
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(color = colorResource(R.color.c_f8f9fa)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The icon sizes differ (20dp and 15dp), but each is centred in a 20dp box, so both labels
        // start at the same x position.
        ContactMoreMenuItem(
            text = LanguageManager.text("contacts.edit"),
            imageName = "contact_edit.png",
            iconSize = 20.dp,
            textColor = colorResource(R.color.c_1f2937),
            onClick = onEdit
        )
        ContactMoreMenuItem(
            text = LanguageManager.text("common.delete"),
            imageName = "contact_delete.png",
            iconSize = 15.dp,
            textColor = colorResource(R.color.c_e14745),
            onClick = onDelete
        )
    }
}

@Composable
private fun ContactMoreMenuItem(
    text: String,
    imageName: String,
    iconSize: Dp,
    textColor: Color,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole 50dp row, including the 12dp side insets,
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable { onClick() }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
            // The description is null because the text beside the icon already labels the row.
            AssetImage(
                imageName = imageName,
                contentDescription = null,
                modifier = Modifier.size(iconSize)
            )
        }

        Text(
            text = text,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

@Composable
private fun ContactDeleteConfirmation(
    contactName: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // This remembered source, together with the null indication, lets the scrim take taps without
    // drawing a ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // The half-transparent scrim covers the whole page; a tap on it dismisses the sheet and is not
    // passed to the page underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The sheet's empty clickable takes taps on its non-button areas, such as the message, so
        // they do not reach the scrim and close the sheet.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(color = colorResource(R.color.c_edf1f7))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .background(color = colorResource(R.color.c_f8f9fa))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Every "{name}" in the localized text is replaced with the contact's name; if the
                // text has no such placeholder, it is shown as is.
                Text(
                    text = LanguageManager.text("contacts.delete_named").replace("{name}", contactName),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center
                )
            }

            HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_171d4b9d))

            // Confirm calls onConfirm, which the page wires to hide the sheet and then call
            // onDeleteConfirmed.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(color = colorResource(R.color.c_f8f9fa))
                    .clickable { onConfirm() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = LanguageManager.text("common.delete"),
                    color = colorResource(R.color.c_e14745),
                    fontSize = 16.sp
                )
            }

            // The 8dp spacer uses the sheet's background color, so it shows as a gap between the
            // delete row and the cancel row.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(color = colorResource(R.color.c_edf1f7))
            )

            // Cancel calls the same onDismiss as the scrim tap and the back handler, so each of
            // the three only hides the sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(color = colorResource(R.color.c_f8f9fa))
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = LanguageManager.text("common.cancel"),
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 16.sp
                )
            }
        }
    }
}
