/*
 * Three states of the logout confirmation UI: hidden, bottom sheet or dialog.
 */
package com.zalvafen.androidexample.presentation.page.setting

/**
 * 「退出登录」确认阶段机：
 *  - Hidden：初始/取消后的收起态
 *  - BottomSheet：底部弹层确认
 *  - Dialog：居中对话框确认
 */
internal enum class LogoutConfirmStage {
    Hidden,
    BottomSheet,
    Dialog,
}
