/*
 * Renders a centered, scrollable maintenance card with a spinner, localized title and message, an
 * optional end time, and a retry button. The caller owns all state: it supplies the end time and
 * the `isChecking` flag, and it receives `onRetry` clicks. All visible text comes from
 * `LanguageManager` keys.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.FoldSafeCenteredContent

/**
 * Stateless composable: the `isChecking` value the caller passes is the only thing that changes
 * the button and its label.
 */
@Composable
fun ConfigMaintenancePage(
    maintenanceEndDate: String?,
    isChecking: Boolean,
    onRetry: () -> Unit
) {
    val adaptiveState = rememberAdaptiveLayoutState()
    FoldSafeCenteredContent(adaptiveState) {
        // Width is capped at 560dp inside the 24dp outer padding, so the card stays narrow on wide
        // or unfolded screens.
        Surface(
            modifier =
                Modifier
                    .padding(24.dp)
                    .widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 3.dp
        ) {
            // Because the padding comes after `verticalScroll`, it sits inside the scrollable
            // area, so the content stays reachable on short screens.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 32.dp, vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // The spinner is shown whether or not a check is running.
                CircularProgressIndicator()

                Text(
                    text = LanguageManager.text("config.maintenance.title"),
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = LanguageManager.text("config.maintenance.message"),
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )

                // Null, empty or whitespace-only values skip this line. With "18:00", every
                // "{time}" in the localized template is replaced by "18:00".
                if (!maintenanceEndDate.isNullOrBlank()) {
                    Text(
                        text =
                            LanguageManager
                                .text("config.maintenance.ends_at")
                                .replace("{time}", maintenanceEndDate),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                }

                // The button is disabled while checking, which blocks repeated retries until the
                // caller sets `isChecking` back to false.
                Button(
                    onClick = onRetry,
                    enabled = !isChecking
                ) {
                    Text(
                        if (isChecking) {
                            LanguageManager.text("config.maintenance.checking")
                        } else {
                            LanguageManager.text("config.maintenance.retry")
                        }
                    )
                }
            }
        }
    }
}
