package com.zalvafen.androidexample.data.business

import com.zalvafen.androidexample.data.auth.WMailSessionStore
import com.zalvafen.androidexample.data.business.accountsettings.WMailAccountSettingsGateway
import com.zalvafen.androidexample.data.business.auth.WMailLoginGateway
import com.zalvafen.androidexample.data.business.auth.WMailPasswordGateway
import com.zalvafen.androidexample.data.business.directory.WMailDirectoryGateway
import com.zalvafen.androidexample.data.business.mailgate.WMailMailGateGateway
import com.zalvafen.androidexample.data.business.mailrecall.WMailMailRecallGateway
import com.zalvafen.androidexample.data.business.reference.WMailReferenceGateway
import com.zalvafen.androidexample.data.business.scheduledmail.WMailScheduledMailGateway
import kotlinx.coroutines.CoroutineScope
import retrofit2.Retrofit

/**
 * Internal, so only this module can build or read it. As a data class, two instances are
 * equal only when all eleven references are equal, and copy() can replace one gateway while
 * keeping the rest.
 */
internal data class BusinessDependencies(
    val retrofit: Retrofit,
    val sessionStore: WMailSessionStore,
    val loginRepository: WMailLoginGateway,
    val passwordRepository: WMailPasswordGateway,
    val referenceRepository: WMailReferenceGateway,
    val mailGateRepository: WMailMailGateGateway,
    val accountSettingsRepository: WMailAccountSettingsGateway,
    val directoryRepository: WMailDirectoryGateway,
    val scheduledMailRepository: WMailScheduledMailGateway,
    val mailRecallRepository: WMailMailRecallGateway,
    val applicationScope: CoroutineScope,
)
