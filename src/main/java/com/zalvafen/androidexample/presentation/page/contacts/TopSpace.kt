/*
 * Adds a full-width, 8dp-high empty gap above the first contact search result.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Gap above the first search result.
 */
@Composable
fun TopSpace() {
    Spacer(modifier = Modifier.fillMaxWidth().height(8.dp))
}
