/*
 * Orders mail rows newest first by header time.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import kotlin.comparisons.compareValues

// 按邮件日期降序排序；无日期时改用接收日期，两者皆无视为 0
internal class MailRowDateComparator : Comparator<MailListRow> {
    /**
     * Arguments are swapped, so time 2000 sorts before 1000; rows with neither date get 0.
     */
    override fun compare(a: MailListRow, b: MailListRow): Int =
        compareValues(
            b.message.header()?.date()?.time ?: b.message.header()?.receivedDate()?.time ?: 0L,
            a.message.header()?.date()?.time ?: a.message.header()?.receivedDate()?.time ?: 0L
        )
}
