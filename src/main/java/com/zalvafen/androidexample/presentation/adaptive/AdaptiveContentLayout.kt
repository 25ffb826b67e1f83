/*
 * Pane arrangement, picked from window width and hinge posture.
 */
package com.zalvafen.androidexample.presentation.adaptive

enum class AdaptiveContentLayout {
    SinglePane,
    TwoPane,
    HingeSeparatedTwoPane,
}
