package com.zalvafen.androidexample.presentation.page

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

@Composable
    /**
     * 邮箱头像：未设置自定义头像时显示紫底白字的邮箱缩写；
     * 若用户选择了自定义头像，则在同一圆角容器内居中裁切显示图片。
     */
    private fun EmailAvatar(
        email: String,
        avatarImage: ImageBitmap?,
    ) {
        // The shape is clipped as well as drawn as the background, so a cropped photo also keeps
        // the 16dp rounded corners instead of only the purple fill having them.
        Box(
            modifier =
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colorResource(R.color.c_8b5cf6), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A null bitmap means no custom avatar, so the initials from the email are shown on
            // the purple background.
            if (avatarImage == null) {
                Text(
                    text = email.toAvatarText(),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                )
            } else {
                // Crop with fillMaxSize scales the bitmap to cover the whole 40dp box and cuts off
                // the overflow, so non-square photos are never letterboxed.
                Image(
                    bitmap = avatarImage,
                    contentDescription = LanguageManager.text("settings.avatar_sheet_title"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }

/**
 * Takes a language key rather than text, so the message is looked up in the current language each
 * time it is shown.
 */
private fun showAvatarMessage(
    context: Context,
    languageKey: String,
) {
    Toast.makeText(context, LanguageManager.text(languageKey), Toast.LENGTH_SHORT).show()
}

@Composable
private fun SettingArrow() {
    AssetImage("item_arrow_right.png", null, Modifier.size(16.dp))
}

/**
 * The photo and image actions only invoke their callbacks and do not dismiss the sheet themselves.
 */
@Composable
private fun AvatarSelectionBottomSheet(
    onDismiss: () -> Unit,
    onTakePhoto: () -> Unit,
    onSelectImage: () -> Unit,
) {
    PaneBottomSheetOverlay(onDismiss = onDismiss) {
        // The title row has no onClick, so it acts as a non-interactive header.
        SheetTextRow(
            text = LanguageManager.text("settings.avatar_sheet_title"),
            height = 70.dp,
            color1 = colorResource(R.color.c_6b7280),
            fontSize = 14,
            showBottomDivider = true,
        )
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        SheetTextRow(
            text = LanguageManager.text("settings.take_photo"),
            height = 50.dp,
            onClick = onTakePhoto,
            showBottomDivider = true,
            dividerHorizontalPadding = 16.dp,
        )
        SheetTextRow(
            text = LanguageManager.text("settings.select_image"),
            height = 50.dp,
            onClick = onSelectImage,
            showBottomDivider = true,
            dividerHorizontalPadding = 16.dp,
        )
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        // Cancel reuses the overlay's onDismiss, so both dismiss paths reach the caller through
        // one callback.
        SheetTextRow(
            text = LanguageManager.text("common.cancel"),
            height = 50.dp,
            onClick = onDismiss,
        )
    }
}

@Composable
private fun SignatureSelectionBottomSheet(
    title: String,
    selectedOption: EmailSignatureOption,
    onDismiss: () -> Unit,
    onOptionSelected: (EmailSignatureOption) -> Unit,
) {
    PaneBottomSheetOverlay(onDismiss = onDismiss) {
        SheetTextRow(
            text = title,
            height = 70.dp,
            color1 = colorResource(R.color.c_6b7280),
            fontSize = 14,
            showBottomDivider = true,
        )
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        // Rows follow the enum's declaration order, and each label is the constant's raw name, so
        // renaming or reordering constants changes what users see.
        EmailSignatureOption.entries.forEach { option ->
            // 当前选中的选项以强调色显示
            SheetTextRow(
                text = option.name,
                height = 50.dp,
                color1 =
                    if (option == selectedOption) {
                        colorResource(R.color.c_8b5cf6)
                    } else {
                        colorResource(R.color.c_6b7280)
                    },
                onClick = { onOptionSelected(option) },
                showBottomDivider = true,
                dividerHorizontalPadding = 16.dp,
            )
        }
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        SheetTextRow(
            text = LanguageManager.text("common.cancel"),
            height = 50.dp,
            onClick = onDismiss,
        )
    }
}
