/*
 * Holds what one managed account row displays (email, description and avatar text and color), plus
 * optional icon and identifiers that default to null.
 */
package com.zalvafen.androidexample.presentation.page

import androidx.compose.ui.graphics.Color

data class ManagedAccountUiModel(
    val email: String,
    val description: String,
    val avatarText: String,
    val avatarColor: Color,
    val iconName: String? = null,
    val userId: Long? = null,
    val tenantId: Int? = null,
    val tenantEmailId: Long? = null
)
