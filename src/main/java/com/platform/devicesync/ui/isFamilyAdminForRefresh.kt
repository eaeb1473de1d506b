package com.platform.devicesync.ui

import androidx.compose.runtime.MutableState
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.FamilyApiClient

/**
 * Builds a new client for each call, routed through the local SOCKS port; reads myId's value when
 * invoked.
 */
internal suspend fun isFamilyAdminForRefresh(token: String, myId: MutableState<String>): Boolean =
    FamilyApiClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
        .fetchIsFamilyAdmin(token, myId.value)
