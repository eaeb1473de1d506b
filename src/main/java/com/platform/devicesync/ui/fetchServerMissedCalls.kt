package com.platform.devicesync.ui

import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.FamilyApiClient
import com.platform.devicesync.repository.MissedCall

/**
 * Creates a fresh client through the local SOCKS proxy for every fetch.
 */
internal suspend fun fetchServerMissedCalls(token: String): List<MissedCall> =
    FamilyApiClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
        .fetchMissedCalls(token)
