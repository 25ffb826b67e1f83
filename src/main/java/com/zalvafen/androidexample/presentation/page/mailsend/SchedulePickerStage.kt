/*
 * Names the two steps of the scheduled-send picker: date, then time.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

/**
 * 定时发送选择器的阶段标识：先选日期（DATE），再选时间（TIME）。
 */
internal enum class SchedulePickerStage {
    DATE,
    TIME,
}
