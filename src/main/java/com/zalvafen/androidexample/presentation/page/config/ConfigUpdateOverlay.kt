/*
 * Draws the update notice as a Compose card centred by FoldSafeCenteredContent: a title, the
 * optional update text, an error line, an open button and, for an update that is not forced, a
 * close button. The caller holds all state; the composable only reads its flags and forwards
 * clicks to onOpenUpdate and onClose.
 */
package com.zalvafen.androidexample.presentation.page.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.FoldSafeCenteredContent

/**
 * Update notice from the remote config: the update text, a button that opens the update link and,
 * unless the update is forced, a button that closes the notice.
 */
@Composable
fun ConfigUpdateOverlay(
    forceUpdate: Boolean,
    updateContent: String,
    canOpenUpdate: Boolean,
    showOpenError: Boolean,
    onOpenUpdate: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    FoldSafeCenteredContent(rememberAdaptiveLayoutState(), modifier) {
        // Width is capped at 560dp so the card stays readable on wide or unfolded screens, and
        // 24dp padding keeps it off the edges.
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 3.dp
        ) {
            // Scrolls vertically so long update text and the buttons stay reachable on short
            // screens.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 32.dp, vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // The title comes from LanguageManager, so it follows the current language.
                Text(
                    text = LanguageManager.text("config.update.title"),
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )
                // Blank update text is left out rather than shown as an empty line.
                if (updateContent.isNotBlank()) {
                    Text(text = updateContent, style = MaterialTheme.typography.bodyLarge)
                }
                // Shown when the caller reports that the update link could not be opened.
                if (showOpenError) {
                    Text(
                        text = LanguageManager.text("config.update.open_failed"),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center
                    )
                }
                // Disabled when canOpenUpdate is false, so the button cannot be tapped without a
                // link to open.
                Button(onClick = onOpenUpdate, enabled = canOpenUpdate) {
                    Text(LanguageManager.text("config.update.open"))
                }
                // A forced update offers no way to close the notice, leaving only the open button.
                if (!forceUpdate) {
                    TextButton(onClick = onClose) {
                        Text(LanguageManager.text("config.update.later"))
                    }
                }
            }
        }
    }
}
