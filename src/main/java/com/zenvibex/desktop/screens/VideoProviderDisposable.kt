/*
 * Stops the video frame provider when its Compose effect is disposed. A null provider makes
 * disposal do nothing.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zenvibex.desktop.frames.VideoFrameProvider

class VideoProviderDisposable(
  private val provider: VideoFrameProvider?,
) : DisposableEffectResult {
  override fun dispose() {
    provider?.stop()
  }
}
