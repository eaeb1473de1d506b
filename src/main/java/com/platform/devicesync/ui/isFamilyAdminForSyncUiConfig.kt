package com.platform.devicesync.ui

import androidx.compose.runtime.MutableState
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.FamilyApiClient

/**
 * Same request as isFamilyAdminForRefresh; reads myId's current value each call, over the local
 * SOCKS port.
 */
internal suspend fun isFamilyAdminForSyncUiConfig(token: String, myId: MutableState<String>): Boolean =
    FamilyApiClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
        .fetchIsFamilyAdmin(token, myId.value)
