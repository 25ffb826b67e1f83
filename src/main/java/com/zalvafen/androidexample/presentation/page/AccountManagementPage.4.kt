package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R

private val ACCOUNT_ROW_HEIGHT = 72.dp
private val SELECTED_ACCOUNT_COLOR = Color(0xFFE5E7EB)


//region Account Row

// Exposes the delete action to accessibility services while the row is enabled.
private fun Modifier.swipeRevealCustomActions(
    enabled: Boolean,
    deleteText: String,
    onConceal: () -> Unit,
    onDeleteClick: () -> Unit
): Modifier = semantics {
    // The list is replaced wholesale, so disabling the row removes the delete action from
    // accessibility services.
    customActions =
        if (enabled) {
            // The action conceals the row before invoking delete and returns true to report it as
            // handled.
            listOf(
                CustomAccessibilityAction(
                    label = deleteText,
                    action = {
                        onConceal()
                        onDeleteClick.invoke()
                        true
                    }
                )
            )
        } else {
            emptyList()
        }
}

// A tap on a revealed (or revealing) row conceals it instead of opening the account.
private fun handleSwipeRevealTap(
    enabled: Boolean,
    dragState: AnchoredDraggableState<AccountRowRevealValue>,
    onConceal: () -> Unit,
    onAccountClick: () -> Unit
) {
    // A disabled row ignores taps entirely: it neither conceals nor opens the account.
    if (!enabled) return
    when {
        // Checking targetValue as well as settledValue means a tap while the row is still
        // animating toward Revealed conceals it instead of opening the account.
        dragState.settledValue == AccountRowRevealValue.Revealed ||
            dragState.targetValue == AccountRowRevealValue.Revealed -> onConceal.invoke()

        else -> onAccountClick.invoke()
    }
}

@Composable
private fun AccountRow(
    account: ManagedAccountUiModel,
    onClick: () -> Unit,
    trailingContent: @Composable () -> Unit,
    isSelected: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The second background draws over the first, so a transparent selection color leaves the base
    // color showing.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ACCOUNT_ROW_HEIGHT)
            .background(
                color = colorResource(id = R.color.c_f8f9fa)
            )
            .background(
                color = if (isSelected) SELECTED_ACCOUNT_COLOR else Color.Transparent,
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AccountAvatar(
                account = account
            )

            Spacer(Modifier.size(16.dp))

            // weight(1f) gives the text only the width left after the avatar and trailing content,
            // so long text ellipsizes instead of pushing trailingContent off the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // A non-null tenantEmailId swaps the lines: description becomes the title and
                // email the subtitle, otherwise email is the title.
                val showDescriptionAsTitle = account.tenantEmailId != null

                Text(
                    text = if (showDescriptionAsTitle) {
                        account.description
                    } else {
                        account.email
                    },
                    color = colorResource(id = R.color.c_1f2937),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = if (showDescriptionAsTitle) {
                        account.email
                    } else {
                        account.description
                    },
                    color = colorResource(id = R.color.c_6b7280),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Spacer(Modifier.size(8.dp))

            trailingContent()
        }

        // The divider is overlaid at the bottom of the Box, so it adds no height to the fixed 72dp
        // row.
        HorizontalDivider(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = colorResource(id = R.color.c_171d4b9d)
        )
    }
}

//endregion
