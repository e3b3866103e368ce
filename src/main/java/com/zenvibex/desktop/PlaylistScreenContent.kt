/*
 * Builds the playlist window's Compose content. PlaylistWindowContent applies the app theme and a
 * full-size Surface, then renders a remembered PlaylistScreenContent. That object is a composable
 * function that forwards its three dependencies to PlaylistScreen.
 */
package com.zenvibex.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenvibex.desktop.screens.PlaylistScreen
import com.zenvibex.desktop.screens.PlaylistWindowState

internal class PlaylistScreenContent(
    private val playlistState: PlaylistWindowState,
    private val backfillState: BackfillState,
    private val libraryScanner: LibraryScanner,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PlaylistScreen(
            playlistState,
            backfillState,
            libraryScanner
        )
    }
}

/** 播放列表窗口的根：与主窗口同一主题，内容为 [PlaylistScreenContent]。 */
@Composable
internal fun PlaylistWindowContent(
    darkTheme: Boolean,
    playlistState: PlaylistWindowState,
    preprocessManager: PreprocessManager,
    libraryScanner: LibraryScanner,
) {
    // Keyed on all three dependencies, so the wrapper is rebuilt only when one of them changes.
    // darkTheme is not a key because it only affects AppTheme.
    val content = remember(playlistState, preprocessManager, libraryScanner) {
        PlaylistScreenContent(playlistState, preprocessManager, libraryScanner)
    }
    AppTheme(darkTheme) {
        Surface(Modifier.fillMaxSize()) { content() }
    }
}
