/*
 * Collects new-mail events and refreshes only while the inbox is shown. Search results and the
 * starred folder also block the refresh, even when the inbox flag is set. Each event is logged
 * either way with its userId.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import com.zalvafen.androidexample.data.business.scheduledmail.NewMailReceivedEvent
import kotlinx.coroutines.flow.FlowCollector

internal class NewMailCollector(
    private val model: MailListViewModel
) : FlowCollector<NewMailReceivedEvent> {

    override suspend fun emit(value: NewMailReceivedEvent) {
        // 收到 SignalR 通知，只在用户正在查看收件箱时才刷新
        if (model.isShowingInboxFolder && !model.isShowingSearchResults && !model.isShowingStarredFolder) {
            Log.i(
                "MailListViewModel",
                "收到新邮件 SignalR 通知，刷新收件箱: userId=${value.userId}"
            )
            model.refreshMailbox(true)
        } else {
            Log.i(
                "MailListViewModel",
                "收到新邮件 SignalR 通知，当前不在收件箱，跳过刷新: userId=${value.userId}"
            )
        }
    }
}
