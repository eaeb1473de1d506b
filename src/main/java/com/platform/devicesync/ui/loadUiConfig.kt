package com.platform.devicesync.ui

import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.FamilyApiClient

/**
 * Goes through the local SOCKS proxy with a fresh client each call.
 */
internal suspend fun loadUiConfig(token: String): FamilyApiClient.UiConfig =
    FamilyApiClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT).fetchUiConfig(token)
