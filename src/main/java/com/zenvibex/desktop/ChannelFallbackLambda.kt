package com.zenvibex.desktop

// Takes a queued value from the primary channel, then the fallback channel, else keeps the given value.
internal class ChannelFallbackLambda(private val state: BackfillState) {
    /**
     * tryReceive never waits: an empty or closed channel falls through to the next.
     */
    suspend operator fun invoke(value: String): String =
        state.primaryChannel().tryReceive().getOrNull()
            ?: state.fallbackChannel().tryReceive().getOrNull()
            ?: value
}
