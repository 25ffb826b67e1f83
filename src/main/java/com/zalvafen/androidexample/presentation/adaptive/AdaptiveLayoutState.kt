/*
 * Window size and posture snapshot with the navigation and pane layout derived from it;
 * separatingHinge is null without one.
 */
package com.zalvafen.androidexample.presentation.adaptive

import androidx.compose.material3.adaptive.HingeInfo
import androidx.compose.material3.adaptive.WindowAdaptiveInfo
import androidx.window.core.layout.WindowSizeClass

data class AdaptiveLayoutState(
    val windowSizeClass: WindowSizeClass,
    val adaptiveInfo: WindowAdaptiveInfo,
    val separatingHinge: HingeInfo?,
    val navigationType: AdaptiveNavigationType,
    val contentLayout: AdaptiveContentLayout,
)
