/*
 * Lists the ways capsule validation fails; each case is an Exception whose message equals its
 * code, so it can go straight into Result.failure.
 */
package com.platform.devicesync.discovery

/** Validation failures for a BootstrapDiscoveryCapsuleV1. */
sealed class CapsuleValidationError(val code: String) : Exception(code) {
    object BadSignature : CapsuleValidationError("capsule_bad_signature")
    object Expired : CapsuleValidationError("capsule_expired")
    object EmptyCandidates : CapsuleValidationError("capsule_empty_candidates")
    object Downgrade : CapsuleValidationError("capsule_downgrade")
    object ImpossiblePolicy : CapsuleValidationError("capsule_impossible_policy")
    object UnknownScope : CapsuleValidationError("capsule_unknown_scope")
    object FullPoolExposure : CapsuleValidationError("capsule_full_pool_exposure")
    /**
     * ParseError takes the parser's message as its code, so its code varies.
     */
    class ParseError(msg: String) : CapsuleValidationError(msg)
}
