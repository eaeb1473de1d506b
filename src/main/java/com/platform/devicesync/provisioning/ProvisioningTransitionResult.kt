/*
 * Pairs a post-exchange decision with flags about the legacy field.
 */
package com.platform.devicesync.provisioning

data class ProvisioningTransitionResult(
    val decision: PostExchangeTransitionDecision,
    val legacyFieldPresent: Boolean,
    val legacyFieldUsedForDecision: Boolean
)
