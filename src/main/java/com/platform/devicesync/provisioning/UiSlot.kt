/*
 * Associates a user id with an optional display name and palette.
 */
package com.platform.devicesync.provisioning

data class UiSlot(
    val userId: String,
    val name: String?,
    val palette: String? = null
)
