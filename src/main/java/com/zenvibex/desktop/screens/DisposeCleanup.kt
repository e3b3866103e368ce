/*
 * Stops the single-track player when the Compose effect that returned this result is disposed.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zenvibex.desktop.SingleTrackPlayer

class DisposeCleanup(private val player: SingleTrackPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
    }
}
