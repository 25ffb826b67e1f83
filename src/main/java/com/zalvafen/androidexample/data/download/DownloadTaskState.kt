/*
 * Download lifecycle; DownloadComponent.await treats the last three states as final.
 */
package com.zalvafen.androidexample.data.download

enum class DownloadTaskState {
    QUEUED,

    DOWNLOADING,

    PAUSED,

    SUCCEEDED,

    FAILED,

    CANCELLED,
}
