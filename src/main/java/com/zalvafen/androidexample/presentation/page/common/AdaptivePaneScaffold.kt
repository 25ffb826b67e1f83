package com.zalvafen.androidexample.presentation.page.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.adaptive.supportsDualPane
import com.zalvafen.androidexample.presentation.adaptive.verticalHinge

/**
 * Adaptive two-pane layout.
 *
 * When [AdaptiveLayoutState.supportsDualPane] is false, both panes are stacked in a `Box`
 * and only the one selected by `secondaryPaneVisible` gets the full size.
 * With a horizontal separating hinge, the primary pane sits above the hinge and the
 * secondary pane below it. Otherwise the panes are laid out side by side in a row,
 * split at the vertical hinge when it lies inside the available width, or by
 * `unseparatedPrimaryFraction` when it does not.
 */
@Composable
fun AdaptivePaneScaffold(
    adaptiveState: AdaptiveLayoutState,
    secondaryPaneVisible: Boolean,
    /**
     * When [AdaptiveLayoutState.supportsDualPane] is true but there is no usable vertical hinge
     * separator, use this fraction of the width for the primary pane.
     */
    unseparatedPrimaryFraction: Float = 0.5f,
    modifier: Modifier = Modifier,
    /** Primary pane. */
    primaryPane: @Composable () -> Unit,
    /** Secondary pane. */
    secondaryPane: @Composable () -> Unit,
) {
    if (!adaptiveState.supportsDualPane) {
        Box(modifier.fillMaxSize()) {
            // Both panes are always composed, so switching `secondaryPaneVisible` keeps the hidden
            // pane's state. The hidden one is only shrunk to zero size.
            Box(if (secondaryPaneVisible) Modifier.size(0.dp) else Modifier.fillMaxSize()) {
                primaryPane()
            }
            Box(if (secondaryPaneVisible) Modifier.fillMaxSize() else Modifier.size(0.dp)) {
                secondaryPane()
            }
        }
        return
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Hinge bounds are in pixels, so they are converted to dp with the current density before
        // being compared with the constraints.
        val density = LocalDensity.current
        val horizontalHinge = adaptiveState.separatingHinge
            ?.takeUnless { it.isVertical }
        if (horizontalHinge != null) {
            // A horizontal hinge splits the panes above and below the seam.
            val primaryHeight = with(density) { horizontalHinge.bounds.top.toDp() }
            // The secondary pane takes everything below the hinge's bottom edge, clamped to zero.
            // For example, with maxHeight 800dp and hinge bounds 390..410, primary gets 390dp,
            // secondary 390dp and the hinge 20dp.
            val secondaryHeight = (maxHeight - with(density) { horizontalHinge.bounds.bottom.toDp() }).coerceAtLeast(
                0.dp,
            )
            // The hinge band is whatever height the two panes leave over, so the three parts add
            // up to maxHeight.
            val hingeHeight = (maxHeight - primaryHeight - secondaryHeight).coerceAtLeast(0.dp)
            Column(Modifier.fillMaxSize()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(primaryHeight),
                ) {
                    primaryPane()
                }
                HorizontalPaneDivider(
                    height = hingeHeight,
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(secondaryHeight),
                ) {
                    secondaryPane()
                }
            }
            return@BoxWithConstraints
        }

        val vertical = adaptiveState.verticalHinge
        val primaryFromHinge = vertical?.let { with(density) { it.bounds.left.toDp() } }
        // Only use the hinge position when it lies strictly inside the available width.
        val splitFromVertical = primaryFromHinge?.takeIf { it > 0.dp && it < maxWidth }
        // Without a usable hinge, the fraction is clamped to 0..1. For example, 600dp wide at 0.5
        // gives a 300dp primary pane.
        val primaryWidth: Dp = splitFromVertical ?: (maxWidth * unseparatedPrimaryFraction.coerceIn(0f, 1f))
        // The divider matches the hinge width only when the hinge sets the split; otherwise it is
        // 1dp. For example, hinge bounds 300..320 give a 20dp divider.
        val dividerWidth: Dp = (
            if (vertical != null && splitFromVertical != null) {
                with(density) { (vertical.bounds.right - vertical.bounds.left).toDp() }
            } else {
                0.dp
            }
            ).coerceAtLeast(1.dp)
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .width(primaryWidth.coerceAtLeast(1.dp))
                    .fillMaxSize(),
            ) {
                primaryPane()
            }
            VerticalPaneDivider(
                width = dividerWidth,
            )
            Box(
                Modifier
                    .width((this@BoxWithConstraints.maxWidth - primaryWidth - dividerWidth).coerceAtLeast(1.dp))
                    .fillMaxSize(),
            ) {
                secondaryPane()
            }
        }
    }
}

@Composable
private fun HorizontalPaneDivider(
    height: Dp,
) {
    // A zero-height hinge band draws no line, so the panes meet directly.
    if (height <= 0.dp) return
    Box(
        Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d),
        )
    }
}

@Composable
private fun VerticalPaneDivider(
    width: Dp,
) {
    // This always takes at least 1dp, so a line separates the panes even without a hinge.
    Box(
        modifier = Modifier
            .width(width.coerceAtLeast(1.dp))
            .fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        VerticalDivider(
            modifier = Modifier
                .width(1.dp)
                .fillMaxSize(),
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d),
        )
    }
}
