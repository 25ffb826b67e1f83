/*
 * Pairs a possibly null remote config with its source and an optional ApiResult failure.
 */
package com.zalvafen.androidexample.data.repository

import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.domain.model.RemoteAppConfig

data class ConfigLoadResult(
    val config: RemoteAppConfig?,
    val source: ConfigSource,
    val failure: ApiResult.Failure? = null,
)
