/*
 * Derives an AdaptiveLayoutState from the current window adaptive info and recomputes it only when
 * that info changes. A window at least 600dp wide gets a navigation rail, and any separating or
 * occluding hinge selects the hinge two-pane layout regardless of width; for example, a 500dp
 * window with a separating hinge gets a bottom bar and HingeSeparatedTwoPane.
 */
@file:JvmName("AdaptiveLayoutStateKt")

package com.zalvafen.androidexample.presentation.adaptive

import androidx.compose.material3.adaptive.HingeInfo
import androidx.compose.material3.adaptive.WindowAdaptiveInfo
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberAdaptiveLayoutState(): AdaptiveLayoutState {
    val adaptiveInfo = currentWindowAdaptiveInfo()
    return remember(adaptiveInfo) {
        adaptiveInfo.toAdaptiveLayoutState()
    }
}

/**
 * True exactly when contentLayout is not SinglePane, since the hinge test matches the one that
 * selects HingeSeparatedTwoPane.
 */
val AdaptiveLayoutState.supportsDualPane: Boolean
    get() = adaptiveInfo.windowPosture.hingeList.any { it.isSeparating || it.isOccluding } ||
        contentLayout == AdaptiveContentLayout.TwoPane

/**
 * Prefers a vertical hinge that separates or occludes, falls back to any vertical hinge, else
 * null; it can differ from separatingHinge, which may be horizontal.
 */
val AdaptiveLayoutState.verticalHinge: HingeInfo?
    get() = adaptiveInfo.windowPosture.hingeList.firstOrNull { hinge ->
        hinge.isVertical && (hinge.isSeparating || hinge.isOccluding)
    } ?: adaptiveInfo.windowPosture.hingeList.firstOrNull { it.isVertical }

private fun WindowAdaptiveInfo.toAdaptiveLayoutState(): AdaptiveLayoutState {
    // 600dp is the medium width breakpoint
    val mediumDpUp = windowSizeClass.isWidthAtLeastBreakpoint(600)
    val separatingHinge = windowPosture.hingeList.firstOrNull { it.isSeparating || it.isOccluding }
    val navigationType = if (mediumDpUp) {
        AdaptiveNavigationType.NavigationRail
    } else {
        AdaptiveNavigationType.BottomBar
    }
    val contentLayout = when {
        separatingHinge != null -> AdaptiveContentLayout.HingeSeparatedTwoPane
        mediumDpUp -> AdaptiveContentLayout.TwoPane
        else -> AdaptiveContentLayout.SinglePane
    }

    return AdaptiveLayoutState(
        windowSizeClass = windowSizeClass,
        adaptiveInfo = this,
        separatingHinge = separatingHinge,
        navigationType = navigationType,
        contentLayout = contentLayout,
    )
}
