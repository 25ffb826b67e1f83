/*
 * Hosts MailSendRichTextEditText inside Compose and links it to a controller: the factory builds
 * and fills the view once, update pushes the latest callbacks, read-only flag, content and images
 * on each recomposition, and release detaches it.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun MailSendRichTextEditor(
    value: String,
    images: List<MailSendInlineImage>,
    controller: MailSendRichTextEditorController,
    onValueChange: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit = {},
    readOnly: Boolean = false,
    minHeightDp: Int = 160,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    AndroidView(
        factory = {
            MailSendRichTextEditText(context, minHeightDp).apply {
                // Set again in update so the view calls the current lambdas, not those from first
                // composition.
                onContentChanged = onValueChange
                onEditorFocusChanged = onFocusChanged
                // Attached again in update, so a new controller instance still reaches the live
                // view.
                controller.attach(this)
                setReadOnly(readOnly)
                setRichContent(value, images)
            }
        },
        update = { editor ->
            editor.onContentChanged = onValueChange
            editor.onEditorFocusChanged = onFocusChanged
            controller.attach(editor)
            editor.setReadOnly(readOnly)
            editor.setRichContent(value, images)
        },
        onRelease = { editor ->
            controller.detach(editor)
        },
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .heightIn(min = minHeightDp.dp),
    )
}
