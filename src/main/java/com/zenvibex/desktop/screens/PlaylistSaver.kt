package com.zenvibex.desktop.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

private class PlaylistSaver(
    private val list: SnapshotStateList<File>,
    private val windowState: PlaylistWindowState,
) {
    /**
     * toList copies the list, so later edits do not change what is saved.
     */
    suspend operator fun invoke() = PlaylistScreen.save(list.toList(), currentIndex(windowState))
}
