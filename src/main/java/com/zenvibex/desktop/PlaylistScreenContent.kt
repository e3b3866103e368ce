package com.zenvibex.desktop

import androidx.compose.runtime.Composable
import com.zenvibex.desktop.screens.PlaylistScreen
import com.zenvibex.desktop.screens.PlaylistWindowState

/**
 * Composable lambda object that forwards its captured states and scanner to PlaylistScreen.
 */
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
