package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import kotlin.math.roundToInt

/*
 * Account row that slides horizontally over a delete action and animates
 * between its closed and revealed positions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SwipeRevealAccountRow(
    accountKey: String,
    account: ManagedAccountUiModel,
    onAccountClick: () -> Unit,
    onDeleteClick: () -> Unit,
    trailingContent: @Composable () -> Unit,
    isSelected: Boolean,
    isRevealed: Boolean,
    enabled: Boolean,
    onReveal: () -> Unit,
    onConceal: () -> Unit,
) {
    val actionWidthPx = with(LocalDensity.current) { ACCOUNT_DELETE_ACTION_WIDTH.toPx() }
    val anchors = remember(actionWidthPx) {
        DraggableAnchors {
            AccountRowRevealValue.Closed at 0f
            // The revealed anchor is negative so the row slides left by exactly the action width,
            // uncovering the delete box at the end. For example, an action width of 80dp at
            // density 2.5 puts it at -200px.
            AccountRowRevealValue.Revealed at -actionWidthPx
        }
    }
    // Keyed on the account and the width, so a different account or density gets fresh state. It
    // starts from isRevealed so a recreated row does not snap shut.
    val dragState = remember(accountKey, actionWidthPx) {
        AnchoredDraggableState(
            initialValue = if (isRevealed) AccountRowRevealValue.Revealed else AccountRowRevealValue.Closed,
            anchors = anchors,
        )
    }
    val deleteLabel = LanguageManager.text("common.delete")

    // The caller owns the revealed flag, so the row animates to match it whenever the flag changes
    // from outside.
    LaunchedEffect(isRevealed, actionWidthPx) {
        dragState.animateTo(
            if (isRevealed) AccountRowRevealValue.Revealed else AccountRowRevealValue.Closed,
        )
    }
    // Report the position the row settled on back to the caller.
    LaunchedEffect(dragState.settledValue) {
        when (dragState.settledValue) {
            AccountRowRevealValue.Revealed -> onReveal()
            // Only report concealing when the caller still thinks the row is revealed, which skips
            // a redundant callback when the row first settles closed.
            AccountRowRevealValue.Closed -> if (isRevealed) onConceal()
        }
    }

    // Clipping keeps the offset row from drawing outside the row's bounds while dragged.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ACCOUNT_ROW_HEIGHT)
            .background(colorResource(R.color.c_edf1f7))
            .clipToBounds()
            .semantics {
                if (enabled) {
                    customActions = listOf(
                        CustomAccessibilityAction(deleteLabel) {
                            // Concealing before deleting clears the revealed flag ahead of the
                            // delete callback.
                            onConceal()
                            onDeleteClick()
                            true
                        },
                    )
                }
            }
            .anchoredDraggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                enabled = enabled,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(ACCOUNT_DELETE_ACTION_WIDTH)
                .fillMaxHeight()
                .background(colorResource(R.color.c_edf1f7)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colorResource(R.color.c_e14745))
                    .then(
                        if (enabled && isRevealed) {
                            Modifier.clickable(
                                onClickLabel = deleteLabel,
                            ) {
                                onConceal()
                                onDeleteClick()
                            }
                        } else {
                            // While hidden under the row, the button is removed from
                            // accessibility. The custom action above offers delete instead.
                            Modifier.clearAndSetSemantics { }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                AssetImage(
                    fileName = "account_management_delete.png",
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }

        // The row is drawn shifted by the live drag offset, so it moves with the finger and the
        // animations.
        AccountRow(
            account = account,
            onClick = {
                if (enabled) {
                    // Tapping a revealed row closes it rather than opening the account.
                    if (dragState.settledValue == AccountRowRevealValue.Revealed) {
                        onConceal()
                    } else {
                        onAccountClick()
                    }
                }
            },
            trailingContent = trailingContent,
            isSelected = isSelected,
            enabled = enabled,
            modifier = Modifier.offset { IntOffset(dragState.requireOffset().roundToInt(), 0) },
        )
    }
}
