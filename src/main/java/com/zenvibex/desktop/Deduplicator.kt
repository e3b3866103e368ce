package com.zenvibex.desktop

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-key de-duplication: only one in-flight job runs per key at a time. A caller whose key is
 * taken WAITS for the running one to finish (up to [timeoutMs]) and then tries again with fresh
 * state.
 */
object Deduplicator {
    // Result of a deduplicated call. [Cancelled] means [shouldSkip] returned true and the block
    // was not run.
    sealed class Outcome<out T> {
        data class Executed<T>(val value: T) : Outcome<T>()
        object Cancelled : Outcome<Nothing>()
    }

    const val DEFAULT_TIMEOUT_MS = 300_000L

    private val pending = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    val pendingCount: Int get() = pending.size

    suspend fun <T> runDeduplicated(
        key: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        shouldSkip: () -> Boolean,
        block: suspend () -> T,
    ): Outcome<T> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val deferred = CompletableDeferred<Unit>()
            // A fresh deferred each pass, since a completed one cannot be reused to signal the
            // next holder.
            val inFlight = pending.putIfAbsent(key, deferred)
            if (inFlight == null) return execute(key, deferred, shouldSkip, block)

            val remaining = deadline - System.currentTimeMillis()
            // Past the deadline the slot is taken over at once instead of waiting on it again.
            val finished = if (remaining > 0) withTimeoutOrNull(remaining) { inFlight.await() } != null
                           else false
            // Checked after every wait, so a waiter can be cancelled without running its block.
            if (shouldSkip()) return Outcome.Cancelled
            if (!finished) {
                // The running job did not finish in time: drop its slot and try to take it over.
                pending.remove(key, inFlight)
                val fresh = CompletableDeferred<Unit>()
                if (pending.putIfAbsent(key, fresh) == null) return execute(key, fresh, shouldSkip, block)
            }
        }
    }

    // Runs the block while holding the key's slot; the slot is always released and its waiters woken.
    private suspend fun <T> execute(
        key: String,
        deferred: CompletableDeferred<Unit>,
        shouldSkip: () -> Boolean,
        block: suspend () -> T,
    ): Outcome<T> {
        try {
            if (shouldSkip()) return Outcome.Cancelled
            return Outcome.Executed(block())
        } finally {
            // Conditional removal keeps a taken-over slot intact; removing before completing lets
            // woken waiters claim it.
            pending.remove(key, deferred)
            deferred.complete(Unit)
        }
    }
}
