/*
 * Keeps per-call crypto contexts in one map keyed by call id, direction, stream token and key
 * phase, and every method runs under a single lock. A context moves through create, then
 * optionally retire, then remove. Create derives its keys and stamps the creation time, retire
 * marks it and stamps the retirement time once, and remove drops it and zeroes its key arrays.
 * Lookup hides a retired context once the overlap window has passed, but the entry keeps counting
 * toward the per-call TX and RX limits until it is removed.
 */
package com.platform.runtime.audio

class InMemoryMsapContextRegistry(
    localRole: MsapCallRole,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val keySchedule: MsapKeySchedule = MsapKeySchedule(localRole),
    private val retiredOverlapWindowMs: Long = RETIRED_OVERLAP_WINDOW_MS,
) : MsapContextRegistry {

    private val lock = Any()
    private val contexts = LinkedHashMap<ContextKey, MsapCryptoContext>()

    override fun create(
        callId: String,
        dir: Direction,
        token: Byte,
        phase: Byte,
        masterKeyMaterial: ByteArray,
        rotationId: Byte,
    ): MsapCryptoContext {
        synchronized(lock) {
            // Any other phase value throws IllegalArgumentException before any state is touched.
            require(phase == 0.toByte() || phase == 1.toByte()) { "phase must be 0 or 1" }

            val key = ContextKey(callId, dir, token, phase)
            require(contexts[key] == null) {
                "Context already exists for $key"
            }

            // Limits are checked before key derivation, so a rejected create derives no keys.
            enforceCardinality(callId, dir)

            val derived = keySchedule.deriveKeys(
                masterKeyMaterial = masterKeyMaterial,
                rotationId = rotationId,
                streamToken = token,
                keyPhase = phase,
                direction = dir,
            )

            val context = MsapCryptoContext(
                callId = callId,
                direction = dir,
                streamToken = token,
                keyPhase = phase,
                sessionKey = derived.sessionKey,
                authKeyMedia = derived.authKeyMedia,
                authKeyCtrl = derived.authKeyCtrl,
                createdAt = clock(),
                rotationIdOwner = rotationId,
            )

            contexts[key] = context
            return context
        }
    }

    override fun lookup(callId: String, dir: Direction, token: Byte, phase: Byte): MsapCryptoContext? {
        synchronized(lock) {
            val context = contexts[ContextKey(callId, dir, token, phase)] ?: return null
            // Retired contexts stay visible only during the overlap window.
            if (context.state == ContextState.RETIRED && context.retiredAt != null) {
                // With the default 3000 ms window, a context retired at 10000 is still returned at
                // 12999 and is hidden from 13000 on.
                val elapsed = clock() - context.retiredAt!!
                if (elapsed >= retiredOverlapWindowMs) {
                    return null
                }
            }
            return context
        }
    }

    override fun retire(ctx: MsapCryptoContext) {
        synchronized(lock) {
            // The stored entry is found by the key rebuilt from ctx, so an unknown context is
            // ignored. retiredAt is set only on the first call, so retiring again does not extend
            // the window.
            val stored = contexts[ctx.toKey()] ?: return
            stored.state = ContextState.RETIRED
            if (stored.retiredAt == null) {
                stored.retiredAt = clock()
            }
        }
    }

    override fun remove(ctx: MsapCryptoContext) {
        synchronized(lock) {
            val removed = contexts.remove(ctx.toKey()) ?: return
            // The removed context's key arrays are zeroed in place, so anyone still holding that
            // instance sees zeroed keys afterwards.
            removed.sessionKey.fill(0)
            removed.authKeyMedia.fill(0)
            removed.authKeyCtrl.fill(0)
        }
    }

    override fun activeForTx(callId: String): MsapCryptoContext? {
        synchronized(lock) {
            val active = contexts.values.filter {
                it.callId == callId && it.direction == Direction.TX && it.state != ContextState.RETIRED
            }
            require(active.size <= 1) { "Expected at most one selectable TX context for callId=$callId" }
            return active.singleOrNull()
        }
    }

    override fun allForRx(callId: String): List<MsapCryptoContext> {
        synchronized(lock) {
            // Unlike lookup, this returns retired RX contexts even after the overlap window.
            return contexts.values.filter { it.callId == callId && it.direction == Direction.RX }
        }
    }

    private fun enforceCardinality(callId: String, dir: Direction) {
        if (dir == Direction.TX) {
            // Retired TX contexts are counted too, so a new TX context for the call needs the old
            // one removed first.
            val existingTx = contexts.values.count { it.callId == callId && it.direction == Direction.TX }
            require(existingTx == 0) {
                "Only one TX context may exist per callId=$callId"
            }
            return
        }

        val rxCount = contexts.values.count { it.callId == callId && it.direction == Direction.RX }
        require(rxCount < MAX_RX_CONTEXTS_PER_CALL) {
            "At most 3 RX contexts may exist per callId=$callId"
        }
    }

    private fun MsapCryptoContext.toKey(): ContextKey = ContextKey(
        callId = callId,
        direction = direction,
        token = streamToken,
        phase = keyPhase,
    )

    private data class ContextKey(
        val callId: String,
        val direction: Direction,
        val token: Byte,
        val phase: Byte,
    )

    companion object {
        private const val MAX_RX_CONTEXTS_PER_CALL = 3
        private const val RETIRED_OVERLAP_WINDOW_MS = 3_000L
    }
}
