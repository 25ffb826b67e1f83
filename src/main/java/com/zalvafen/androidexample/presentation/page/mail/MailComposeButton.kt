/*
 * Shows the floating compose action as a clickable white card, 48dp high with fully rounded ends,
 * whose inside is composeButtonLambda.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Floating "compose" card over the mail list; its content is [composeButtonLambda].
 */
@Composable
fun MailComposeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A 24dp corner radius is half the 48dp height, which gives the pill shape; the caller's
    // modifier comes first, so its position and width apply too.
    Card(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        content = composeButtonLambda,
    )
}
