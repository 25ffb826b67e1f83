/*
 * Renders the attachment panel of the mail compose screen: a fixed-height white area with an
 * optional horizontal strip of attachment cards above two picker buttons. Attachments arrive from
 * two sources, in-memory preloaded items and content URI strings, and both kinds are drawn through
 * AttachmentContent so they look alike. For URI items, queryAttachmentInfo reads the name, size
 * and MIME type from the content resolver, and loadAttachmentPreview then decodes a thumbnail or a
 * video frame and duration. Removal and picking are only reported through callbacks, so the caller
 * owns both lists and must pass updated lists back to change what is shown.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.viewmodel.MailSendAttachment
import java.util.Locale

/**
 * Preloaded attachments are removed by their index and URI attachments by their string, so the
 * caller must keep both lists in the same order it received them.
 */
@Composable
fun MailSendAttachmentPage(
    attachmentUris: List<String>,
    preloadedAttachments: List<MailSendAttachment> = emptyList(),
    onAlbumSelected: () -> Unit,
    onFileSelected: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onRemovePreloadedAttachment: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // The height is fixed at 240dp. When attachments exist, the strip and the picker row each take
    // weight 1f and split the space left after the dividers and the label. Otherwise the picker
    // row takes all of it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(color = colorResource(R.color.c_edeff2))

        // The count joins both sources, so one preloaded item plus two URIs shows 3 in the label
        // and keeps the strip visible.
        val totalAttachments = attachmentUris.size + preloadedAttachments.size
        if (totalAttachments > 0) {
            Column(
                modifier = modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The localized template is expected to contain the literal "{count}", which is
                // replaced with the combined total.
                Text(
                    text = LanguageManager.text("mail.compose.format.attachments_uploaded").replace("{count}", totalAttachments.toString()),
                    modifier = Modifier.padding(start = 16.dp, top = 6.dp, bottom = 2.dp),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 13.sp
                )
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Preloaded items come first. Their keys combine the index with the file name,
                    // so after a removal the later items get new keys and are composed again.
                    items(
                        count = preloadedAttachments.size,
                        key = { index -> "prefilled-$index-${preloadedAttachments[index].fileName}" }
                    ) { index ->
                        MailSendAttachmentDataItem(
                            attachment = preloadedAttachments[index],
                            onRemove = { onRemovePreloadedAttachment(index) }
                        )
                    }
                    // Each URI string is its own key, so the list must hold no duplicate strings
                    // for the LazyRow keys to stay unique.
                    items(attachmentUris, key = { it }) { uriString ->
                        MailSendAttachmentItem(
                            context = context,
                            uriString = uriString,
                            onRemove = { onRemoveAttachment(uriString) }
                        )
                    }
                }
                HorizontalDivider(color = colorResource(R.color.c_edeff2))
            }
        }

        // Rendered even when there are no attachments, so the album and file buttons stay
        // reachable.
        AttachmentPickerActions(
            onAlbumSelected = onAlbumSelected,
            onFileSelected = onFileSelected,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun MailSendAttachmentDataItem(
    attachment: MailSendAttachment,
    onRemove: () -> Unit
) {
    // The metadata is recomputed only when the name, byte count or MIME type changes. Uri.EMPTY
    // stands in because the bytes are held in memory rather than behind a content URI.
    val info = remember(attachment.fileName, attachment.data.size, attachment.mimeType) {
        AttachmentInfo(
            uri = Uri.EMPTY,
            name = attachment.fileName,
            sizeBytes = attachment.data.size.toLong(),
            kind = attachmentKind(attachment.fileName, attachment.mimeType),
            mimeType = attachment.mimeType
        )
    }

    Box(
        modifier = Modifier
            .height(64.dp)
            .widthIn(max = 160.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.TopStart
    ) {
        // No preview is decoded for in-memory data. Image and video items therefore show the
        // placeholder icon, and videos show "00:00".
        AttachmentContent(info, AttachmentPreview(null, 0L))

        // The 16dp black circle in the top-right corner is the remove button; tapping it only
        // calls onRemove.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(16.dp)
                .clip(CircleShape)
                .background(Color.Black)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            AssetImage(
                imageName = "navi_close.png",
                contentDescription = LanguageManager.text("common.cancel"),
                modifier = Modifier.size(12.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }
}

@Composable
private fun AttachmentPickerActions(
    onAlbumSelected: () -> Unit,
    onFileSelected: () -> Unit,
    modifier: Modifier = Modifier
) {
    // SpaceEvenly places the two actions with equal gaps at both edges and between them.
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AttachmentPickerAction(
            imageName = "input_bar_content_pic.png",
            label = LanguageManager.text("mail.compose.format.media.album"),
            onClick = onAlbumSelected
        )
        AttachmentPickerAction(
            imageName = "input_bar_content_file.png",
            label = LanguageManager.text("mail.compose.format.media.file"),
            onClick = onFileSelected
        )
    }
}

/**
 * The whole column, icon and label together, is the tap target.
 */
@Composable
private fun AttachmentPickerAction(
    imageName: String,
    label: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.c_f8f9fa)),
            contentAlignment = Alignment.Center
        ) {
            AssetImage(
                imageName = imageName,
                contentDescription = label,
                modifier = Modifier.size(32.dp)
            )
        }

        Text(
            text = label,
            color = colorResource(R.color.c_1f2937),
            fontSize = 14.sp
        )
    }
}

@Composable
fun MailSendAttachmentItem(
    context: Context,
    uriString: String,
    onRemove: () -> Unit
) {
    // Both results are keyed on the URI string, so the resolver query and the preview decoding run
    // once per URI and are reused on recomposition. The preview depends on info, which is
    // remembered under the same key.
    val info = remember(uriString) { queryAttachmentInfo(context, Uri.parse(uriString)) }
    val preview = remember(uriString) { loadAttachmentPreview(context, info) }

    Box(
        modifier = Modifier
            .height(64.dp)
            .widthIn(max = 160.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.TopStart
    ) {
        AttachmentContent(info, preview)

        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(16.dp)
                .clip(CircleShape)
                .background(Color.Black)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            AssetImage(
                imageName = "navi_close.png",
                contentDescription = LanguageManager.text("common.cancel"),
                modifier = Modifier.size(12.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }
}

/**
 * Images and videos are drawn as a 64dp square thumbnail. Any other kind is drawn as a row with a
 * type icon, the name cut to one line, and a formatted size.
 */
@Composable
private fun AttachmentContent(info: AttachmentInfo, preview: AttachmentPreview) {
    when (info.kind) {
        AttachmentKind.IMAGE,
        AttachmentKind.VIDEO -> Box(
            modifier = Modifier.size(64.dp),
            contentAlignment = Alignment.Center
        ) {
            // The elvis branch runs only when there is no bitmap, for example when decoding failed
            // or no preview was loaded. In that case a generic picture or video icon is shown
            // instead.
            preview.bitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Crop
                )
            } ?: AssetImage(
                imageName = if (info.kind == AttachmentKind.VIDEO) "file_type_video.png" else "file_type_pic.png",
                contentDescription = LanguageManager.text("mail.detail.attachments"),
                modifier = Modifier.size(64.dp),
                contentScale = ContentScale.Crop
            )

            // The duration badge sits at the centre of the thumbnail. It shows "00:00" whenever
            // the duration could not be read.
            if (info.kind == AttachmentKind.VIDEO) {
                Text(
                    text = formatDuration(preview.durationMs),
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 2.dp),
                    color = Color.White,
                    fontSize = 11.sp
                )
            }
        }

        AttachmentKind.FILE -> Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AssetImage(
                imageName = fileTypeAsset(info.name, info.mimeType),
                contentDescription = LanguageManager.text("mail.detail.attachments"),
                modifier = Modifier.size(40.dp)
            )
            Column(
                modifier = Modifier.padding(start = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = info.name,
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = formatFileSize(info.sizeBytes),
                    color = colorResource(R.color.c_9ca3af),
                    fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * Starts from a fallback name taken from the URI's last path segment and a size of 0. The
 * provider's display name and size override these only when the cursor exists, has a first row,
 * and the column is present and non-null.
 */
internal fun queryAttachmentInfo(context: Context, uri: Uri): AttachmentInfo {
    // substringAfterLast keeps only the part after the final slash in case the segment still
    // contains slashes. The localized fallback is used when the URI has no path segment.
    var name = uri.lastPathSegment?.substringAfterLast('/') ?: LanguageManager.text("mail.list.attachment_fallback")
    var size = 0L

    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (cursor.moveToFirst()) {
            if (nameIndex >= 0) {
                name = cursor.getString(nameIndex) ?: name
            }
            // A provider that does not report a size leaves the value at 0, which formatFileSize
            // later shows as "0 B".
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                size = cursor.getLong(sizeIndex)
            }
        }
    }

    // A null MIME type becomes an empty string, so the kind is then decided by the file extension
    // alone.
    val mimeType = context.contentResolver.getType(uri).orEmpty()
    return AttachmentInfo(
        uri = uri,
        name = name,
        sizeBytes = size,
        kind = attachmentKind(name, mimeType),
        mimeType = mimeType
    )
}

/**
 * MIME prefixes and extensions are tested in the order image, then video, then file, and either
 * one matching is enough. For example, "Clip.MOV" with an empty MIME type gives "mov", which is
 * VIDEO. A name with no dot has an empty extension and becomes FILE unless the MIME type matches.
 */
private fun attachmentKind(name: String, mimeType: String): AttachmentKind {
    val extension = name.substringAfterLast('.', "").lowercase()
    return when {
        mimeType.startsWith("image/") || extension in setOf("jpg", "jpeg", "png", "gif", "webp") -> AttachmentKind.IMAGE
        mimeType.startsWith("video/") || extension in setOf("mp4", "mov", "m4v", "avi", "mkv") -> AttachmentKind.VIDEO
        else -> AttachmentKind.FILE
    }
}

/**
 * Any exception from opening the stream, decoding, or setting the retriever's data source is
 * swallowed by runCatching. The result is then an empty preview with duration 0.
 */
private fun loadAttachmentPreview(context: Context, info: AttachmentInfo): AttachmentPreview {
    return runCatching {
        when (info.kind) {
            AttachmentKind.IMAGE -> {
                // The bitmap is null when the stream cannot be opened or the bytes cannot be
                // decoded. The stream is closed by use in both cases.
                val bitmap = context.contentResolver.openInputStream(info.uri)?.use { input ->
                    BitmapFactory.decodeStream(input)?.asImageBitmap()
                }
                AttachmentPreview(bitmap, 0L)
            }
            AttachmentKind.VIDEO -> {
                val retriever = MediaMetadataRetriever()
                try {
                    // The frame at time 0 serves as the thumbnail. METADATA_KEY_DURATION is a
                    // millisecond string, and a missing or non-numeric value becomes 0.
                    retriever.setDataSource(context, info.uri)
                    val bitmap = retriever.getFrameAtTime(0L)?.asImageBitmap()
                    val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    AttachmentPreview(bitmap, duration)
                } finally {
                    // The retriever is released in finally, so it is freed whether extraction
                    // succeeds or throws.
                    retriever.release()
                }
            }
            else -> AttachmentPreview(null, 0L)
        }
    }.getOrDefault(AttachmentPreview(null, 0L))
}

/**
 * The first matching branch wins, so a name ending in ".pdf" gets the PDF icon whatever its MIME
 * type. The zip test matches any MIME type containing "zip", so "application/x-zip-compressed"
 * also gets the zip icon. Names with no known extension and no matching MIME type get the fallback
 * asset.
 */
private fun fileTypeAsset(name: String, mimeType: String = ""): String {
    val extension = name.substringAfterLast('.', "").lowercase()
    return when {
        extension == "pdf" || mimeType.equals("application/pdf", ignoreCase = true) -> "file_type_pdf.png"
        extension in setOf("doc", "docx") || mimeType.equals("application/msword", ignoreCase = true) || mimeType.contains("wordprocessingml", ignoreCase = true) -> "file_type_word.png"
        extension in setOf("ppt", "pptx") || mimeType.contains("presentation", ignoreCase = true) -> "file_type_ppt.png"
        extension == "txt" || mimeType.startsWith("text/plain", ignoreCase = true) -> "file_type_txt.png"
        extension in setOf("zip", "rar", "7z") || mimeType.contains("zip", ignoreCase = true) -> "file_type_zip.png"
        else -> "file_type_unkown.png"
    }
}

/**
 * Whole seconds are truncated and minutes are not wrapped into hours. For example, 125000 ms
 * becomes 125 s and prints as "02:05", while 6000000 ms prints as "100:00".
 */
private fun formatDuration(durationMs: Long): String {
    val totalSeconds = durationMs / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d".format(Locale.ROOT, minutes, seconds)
}

/**
 * Values below 1024 are shown in bytes. Larger values are divided by 1024 until they drop below
 * 1024 or reach GB, so terabyte-sized values stay in GB.
 */
private fun formatFileSize(sizeBytes: Long): String {
    if (sizeBytes < 1024L) return "$sizeBytes B"
    val units = listOf("KB", "MB", "GB")
    var value = sizeBytes.toDouble() / 1024.0
    var unitIndex = 0
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex++
    }
    // One decimal place is kept only below 10, and a trailing ".0" is then removed. For example,
    // 1536 gives "1.5 KB", 2048 gives "2.0 KB" and then "2 KB", and 15360 gives "15 KB".
    val pattern = if (value >= 10.0) "%.0f %s" else "%.1f %s"
    return pattern.format(Locale.ROOT, value, units[unitIndex]).replace(".0 ", " ")
}
