/*
 * Centers composable content in a full-size container, keeping it off a separating hinge when
 * AdaptiveLayoutState reports one. FoldSafeCenteredContent stores the container's window position
 * and converts the hinge's window-pixel bounds into container-local Dp, clamped to the container.
 * It then passes the leading, hinge and trailing extents to VerticalFoldSafeContent or
 * HorizontalFoldSafeContent. Each of those splits the space into two boxes around a spacer and
 * composes the content only in the larger box.
 */
package com.zalvafen.androidexample.presentation.page.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState

/**
 * 컨텐츠를 컨테이너 중앙에 배치합니다.
 * 화면을 나누는 Hinge가 있으면 Hinge 위치를 컨테이너 좌표로 변환해 Hinge 양쪽 영역을 나누고,
 * 더 넓은 쪽(같으면 앞쪽) 영역의 중앙에 컨텐츠를 배치합니다.
 */
@Composable
fun FoldSafeCenteredContent(
    adaptiveState: AdaptiveLayoutState,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Container's offset in the window, written from onGloballyPositioned after layout. It starts
    // at zero, so the first pass treats the container as sitting at the window origin. A changed
    // value then triggers recomposition with corrected hinge positions.
    var containerPositionInWindow by remember {
        mutableStateOf(Offset.Zero)
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { layoutCoordinates ->
                containerPositionInWindow = layoutCoordinates.positionInWindow()
            }
    ) {
        val separatingHinge = adaptiveState.separatingHinge
        // Without a separating hinge, the content is simply centered in the whole container.
        if (separatingHinge == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                content()
            }
            return@BoxWithConstraints
        }

        val density = LocalDensity.current
        if (separatingHinge.isVertical) {
            // Example: a hinge left edge at 1000px, container x of 100px and density 2 give
            // (1000-100)/2 = 450dp, clamped to 0..maxWidth. The right edge is clamped starting
            // from the left edge, so the hinge width is never negative. A hinge lying outside the
            // container collapses to 0 or maxWidth.
            val localFoldHorizontalMin = with(density) { (separatingHinge.bounds.left - containerPositionInWindow.x).toDp().coerceIn(0.dp, maxWidth) }
            val localFoldHorizontalMax = with(density) { (separatingHinge.bounds.right - containerPositionInWindow.x).toDp().coerceIn(localFoldHorizontalMin, maxWidth) }
            val localFoldHorizontalWidth = localFoldHorizontalMax - localFoldHorizontalMin
            // With maxWidth 900dp and a hinge ending at 470dp, the trailing area is 430dp, so the
            // 450dp leading side gets the content. Leading + hinge + trailing always adds up to
            // maxWidth.
            val localFoldHorizontalRemain = maxWidth - localFoldHorizontalMax

            VerticalFoldSafeContent(
                leadingWidth = localFoldHorizontalMin,
                hingeWidth = localFoldHorizontalWidth,
                trailingWidth = localFoldHorizontalRemain,
                content = content,
            )
        } else {
            // Same mapping on the y axis for a horizontal hinge, using the top and bottom bounds
            // and maxHeight.
            val localFoldVerticalMin = with(density) { (separatingHinge.bounds.top - containerPositionInWindow.y).toDp().coerceIn(0.dp, maxHeight) }
            val localFoldVerticalMax = with(density) { (separatingHinge.bounds.bottom - containerPositionInWindow.y).toDp().coerceIn(localFoldVerticalMin, maxHeight) }
            val localFoldVerticalHeight = localFoldVerticalMax - localFoldVerticalMin
            val localFoldVerticalRemain = maxHeight - localFoldVerticalMax

            HorizontalFoldSafeContent(
                topHeight = localFoldVerticalMin,
                hingeHeight = localFoldVerticalHeight,
                bottomHeight = localFoldVerticalRemain,
                content = content,
            )
        }
    }
}

@Composable
private fun VerticalFoldSafeContent(
    leadingWidth: Dp,
    hingeWidth: Dp,
    trailingWidth: Dp,
    content: @Composable BoxScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.width(leadingWidth).fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // Exactly one box composes the content: the leading box when its width is >= the
            // trailing width, the trailing box only when strictly wider. Equal widths therefore
            // favor the leading side.
            if (leadingWidth >= trailingWidth) {
                content()
            }
        }
        // The spacer reserves the hinge width so the trailing box starts past the hinge.
        Spacer(Modifier.width(hingeWidth))
        Box(
            modifier = Modifier.width(trailingWidth).fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            if (trailingWidth > leadingWidth) {
                content()
            }
        }
    }
}

@Composable
private fun HorizontalFoldSafeContent(
    topHeight: Dp,
    hingeHeight: Dp,
    bottomHeight: Dp,
    content: @Composable BoxScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(topHeight),
            contentAlignment = Alignment.Center,
        ) {
            // Same tie rule vertically: the top box wins on equal heights, and the bottom box only
            // when it is strictly taller.
            if (topHeight >= bottomHeight) {
                content()
            }
        }
        Spacer(Modifier.height(hingeHeight))
        Box(
            modifier = Modifier.fillMaxWidth().height(bottomHeight),
            contentAlignment = Alignment.Center,
        ) {
            if (bottomHeight > topHeight) {
                content()
            }
        }
    }
}
