/*
 * Navigation chrome; rail when the window is at least 600dp wide.
 */
package com.zalvafen.androidexample.presentation.adaptive

enum class AdaptiveNavigationType {
    BottomBar,
    NavigationRail,
}
