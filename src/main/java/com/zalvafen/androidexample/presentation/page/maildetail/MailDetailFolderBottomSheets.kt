/*
 * Builds the Compose bottom sheets that a mail detail screen uses to move a message into a folder
 * and to create a new folder, along with their shared header, confirm button and folder row. The
 * move sheet filters the incoming folder list by path and flag bits and renders what is left as
 * selectable rows. It reports taps upward through callbacks, while the selected path lives with
 * the caller and comes back in as selectedFolderPath. The create sheet keeps its own text and
 * error state and passes a trimmed name to onConfirm only after validateFolderName returns no
 * error.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.domain.validation.FolderNameValidationError
import com.zalvafen.androidexample.domain.validation.validateFolderName
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.CommonBottomSheet
import com.zalvafen.androidexample.presentation.page.mail.mailFolderIconName
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem

/**
 * Upper bound on path segments as counted by folderDepth; once any selectable folder reaches it,
 * the move sheet hides its add icon.
 */
private const val MAX_FOLDER_DEPTH = 10
/**
 * Bitmask tested against MailFolderItem.flags; a folder with any of these bits is dropped from the
 * move list unless it also has a bit from MOVE_TARGET_ALLOWED_SYSTEM_FLAGS.
 */
private const val MOVE_TARGET_SYSTEM_FLAGS = 8176

/**
 * Stateless picker: the checkmark follows selectedFolderPath, and a tap only calls
 * onFolderSelected, so the caller must pass the new path back in for the checkmark to move.
 * Confirm does nothing while selectedFolderPath is blank, shows a toast when it equals
 * currentFolderPath, and otherwise calls onConfirm. Because currentFolderPath defaults to
 * selectedFolderPath, a caller that omits it gets the toast for every non-blank selection.
 */
@Composable
fun MailDetailMoveFolderBottomSheet(
    folders: List<MailFolderItem>,
    selectedFolderPath: String,
    onFolderSelected: (String) -> Unit,
    onCreateFolder: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    currentFolderPath: String = selectedFolderPath,
) {
    // Read here, during composition, because the confirm lambda is not composable and so cannot
    // read LocalContext.current itself.
    val context = LocalContext.current
    // Keeps selectable folders: plain folders, plus those carrying one of the allowed system flags.
    val selectableFolders = folders.filter { folder ->
        folder.path.isNotBlank() &&
            folder.path != "__starred_mail_folder__" &&
            folder.path != "__my_folder_group__" &&
            folder.flags and IMAPMailboxFlagNoSelect == 0 &&
            (folder.flags and MOVE_TARGET_ALLOWED_SYSTEM_FLAGS != 0 || folder.flags and MOVE_TARGET_SYSTEM_FLAGS == 0)
    }
    // Null when no folder survives the filter.
    val maxAllowedFolderDepth = selectableFolders.maxOfOrNull { folderDepth(it.path) }
    // Example: the selectable paths "Inbox" (depth 1) and "A/B/C" (depth 3) give a maximum of 3,
    // so the add icon shows; a single path with ten segments hides it. An empty list also allows
    // creation.
    val canCreateFolder = maxAllowedFolderDepth == null || maxAllowedFolderDepth < MAX_FOLDER_DEPTH
    CommonBottomSheet(onDismiss, Dp.Unspecified) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.c_f8f9fa))
        ) {
            FolderSheetHeader(
                title = LanguageManager.text(MoveFolderTitleKey),
                showAdd = canCreateFolder,
                onAdd = onCreateFolder,
                onDismiss = onDismiss,
            )
            HorizontalDivider(thickness = 8.dp, color = colorResource(R.color.c_edf1f7))
            // weight(1f) gives the list the Column's remaining height, so the confirm button below
            // stays on screen however many folders there are.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // LazyColumn keys must be unique, so no two filtered folders may share a path;
                // Compose throws on duplicate keys.
                items(selectableFolders, key = { folder -> folder.path }) { folder ->
                    MailDetailFolderItem(
                        folder = folder,
                        selected = folder.path == selectedFolderPath,
                        onClick = { onFolderSelected(folder.path) },
                    )
                }
            }
            FolderSheetConfirmButton(onClick = {
                if (selectedFolderPath.isNotBlank()) {
                    if (selectedFolderPath == currentFolderPath) {
                        Toast.makeText(
                            context,
                            LanguageManager.text("mail.detail.move_same_folder"),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        onConfirm()
                    }
                }
            })
        }
    }
}

/**
 * Counts path segments, treating any run of '/', '\' or '.' as one separator and ignoring empty
 * pieces. Example: "Inbox/Work.Sub" splits into Inbox, Work and Sub, giving 3; "/a//b/" yields "",
 * a, b, "" and counts 2; a blank path returns 0 early.
 */
private fun folderDepth(path: String): Int {
    val normalized = path.trim()
    if (normalized.isBlank()) return 0
    return normalized.split(Regex("[/\\\\.]+")).count { it.isNotBlank() }
}

/**
 * Validation is deferred: an error appears only after the confirm button is pressed, and any edit
 * clears it again. Both values are held with rememberSaveable, so they are restored when the host
 * is recreated.
 */
@Composable
fun MailDetailCreateFolderBottomSheet(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var folderName by rememberSaveable { mutableStateOf("") }
    var validationError by rememberSaveable { mutableStateOf<FolderNameValidationError?>(null) }

    CommonBottomSheet(onDismiss, Dp.Unspecified) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.c_f8f9fa)),
        ) {
            FolderSheetHeader(
                title = LanguageManager.text(CreateFolderTitleKey),
                onDismiss = onDismiss,
            )
            HorizontalDivider(thickness = 8.dp, color = colorResource(R.color.c_edf1f7))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 48.dp)
                    .background(colorResource(R.color.c_e5e7eb), RoundedCornerShape(20.dp))
                    .padding(horizontal = 32.dp, vertical = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssetImage(
                    imageName = "mail_folder_new.png",
                    contentDescription = LanguageManager.text(CreateFolderTitleKey),
                    modifier = Modifier.size(28.dp),
                )
                BasicTextField(
                    value = folderName,
                    onValueChange = {
                        folderName = it
                        validationError = null
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 20.dp),
                    textStyle = TextStyle(
                        color = colorResource(R.color.c_1f2937),
                        fontSize = 16.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box {
                            // isBlank also shows the placeholder for whitespace-only input; it is
                            // drawn in the same Box beneath the real text field.
                            if (folderName.isBlank()) {
                                Text(
                                    text = LanguageManager.text(CreateFolderPlaceholderKey),
                                    color = colorResource(R.color.c_9ca3af),
                                    fontSize = 16.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
            // The when has no else branch, so it must list every FolderNameValidationError value
            // for the expression to compile.
            validationError?.let { error ->
                val textKey = when (error) {
                    FolderNameValidationError.InvalidLength -> "mail.home.create_folder.invalid_length"
                    FolderNameValidationError.ForbiddenCharacter -> "mail.home.create_folder.forbidden_character"
                }
                Text(
                    text = LanguageManager.text(textKey),
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = colorResource(R.color.c_e14745),
                    fontSize = 14.sp,
                )
            }
            // Validation runs on the untrimmed text while onConfirm receives the trimmed text;
            // assigning validationError also recomposes the sheet to show or hide the message.
            FolderSheetConfirmButton(onClick = {
                validationError = validateFolderName(folderName)
                if (validationError == null) onConfirm(folderName.trim())
            })
        }
    }
}

/**
 * The title sits at the left and the icons at the right; the add icon appears only when showAdd is
 * true, and the create sheet leaves it at the false default, so only the dismiss arrow shows
 * there.
 */
@Composable
private fun FolderSheetHeader(
    title: String,
    showAdd: Boolean = false,
    onAdd: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color.White)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (showAdd) {
                FolderHeaderIcon(
                    imageName = "navi_add.png",
                    contentDescription = LanguageManager.text(CreateFolderTitleKey),
                    onClick = onAdd,
                )
            }
            FolderHeaderIcon(
                imageName = "arrow_down.png",
                contentDescription = LanguageManager.text("common.cancel"),
                onClick = onDismiss,
            )
        }
    }
}

/**
 * Shared OK button for both sheets; it does no checking itself, since each sheet's onClick decides
 * whether to confirm.
 */
@Composable
private fun FolderSheetConfirmButton(onClick: () -> Unit) {
    Text(
        text = LanguageManager.text("common.ok"),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .background(colorResource(R.color.c_2563eb), RoundedCornerShape(12.dp))
            .padding(vertical = 12.dp)
            .clickable(onClick = onClick),
        textAlign = TextAlign.Center,
        color = Color.White,
        fontSize = 18.sp,
    )
}

/**
 * The 16 dp leading padding comes before clickable, so that gap is spacing between icons and does
 * not respond to taps.
 */
@Composable
private fun FolderHeaderIcon(
    imageName: String,
    contentDescription: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = 16.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        AssetImage(
            imageName = imageName,
            contentDescription = contentDescription,
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * One folder row followed by an inset divider; a selected row gets the blue text color and a
 * trailing checkmark, and mailFolderIconName picks the icon from the folder and its selection
 * state.
 */
@Composable
internal fun MailDetailFolderItem(
    folder: MailFolderItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssetImage(
            imageName = mailFolderIconName(folder, selected),
            contentDescription = folder.displayName,
            modifier = Modifier.size(24.dp),
        )
        Text(
            text = folder.displayName,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            color = colorResource(if (selected) R.color.c_2563eb else R.color.c_1f2937),
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (selected) {
            AssetImage(
                imageName = "checkmark_themed.png",
                contentDescription = LanguageManager.text("common.ok"),
                modifier = Modifier.size(24.dp),
            )
        }
    }
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = colorResource(R.color.c_171d4b9d),
    )
}

/**
 * LanguageManager keys for the sheet titles and the placeholder; top-level constants are visible
 * throughout the file, so declaring them after their use is fine.
 */
private const val MoveFolderTitleKey = "mail.home.move_folder.title"
private const val CreateFolderTitleKey = "mail.home.create_folder.title"
private const val CreateFolderPlaceholderKey = "mail.home.create_folder.placeholder"
/**
 * Bit value 4 in MailFolderItem.flags; a folder with this bit set is never offered as a move
 * target.
 */
private const val IMAPMailboxFlagNoSelect = 1 shl 2
/**
 * Mask of flag bits that keep a folder in the move list even when it also carries bits from
 * MOVE_TARGET_SYSTEM_FLAGS.
 */
private const val MOVE_TARGET_ALLOWED_SYSTEM_FLAGS = 0x30
