/*
 * Creates a video frame provider for media paths the media classifier marks as video, and draws
 * that provider's current frame cropped over a black background. rememberVideoProvider keys both
 * the provider and its disposal on the path. A path change therefore builds a new provider and
 * stops the old one. VideoBackdropLayer pushes the playback position to the provider after each
 * composition and redraws whenever frameFlow emits a new image.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import com.zenvibex.core.model.MediaKind
import com.zenvibex.desktop.frames.VideoFrameProvider

@Composable
fun rememberVideoProvider(mediaPath: String): VideoFrameProvider? {
  val provider = remember(mediaPath) {
    // Only a MediaKind.fromPath result of 1 yields a provider. Any other result gives null, and
    // VideoBackdropLayer then renders nothing.
    if (MediaKind.fromPath(mediaPath) == 1) VideoFrameProvider(mediaPath) else null
  }
  DisposableEffect(mediaPath) {
    VideoProviderDisposable(provider)
  }
  return provider
}

@Composable
fun VideoBackdropLayer(
  provider: VideoFrameProvider?,
  positionMs: Long,
  modifier: Modifier = Modifier,
) {
  if (provider == null) return
  // SideEffect runs after every successful recomposition, so each new positionMs requests a
  // matching frame.
  SideEffect {
    provider.updateFrame(positionMs)
  }
  val frame by provider.frameFlow.collectAsState()
  Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
    // Until the flow holds a frame, only the black box shows.
    frame?.let { img ->
      Image(
        bitmap = img,
        contentDescription = "MTV 视频",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
      )
    }
  }
}
