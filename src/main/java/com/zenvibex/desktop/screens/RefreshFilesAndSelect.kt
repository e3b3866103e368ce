/*
 * Rescans the folder that holds selectedFile, puts the result in the shared list, queues each path
 * for backfill, then points the playlist index at selectedFile and reports it.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenvibex.desktop.BackfillState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshFilesAndSelect(
    private val files: SnapshotStateList<java.io.File>,
    private val onSelected: (java.io.File) -> Unit,
    private val selectedFile: java.io.File,
    private val backfill: BackfillState,
    private val playlist: PlaylistWindowState,
) {

    suspend operator fun invoke() {
        val reloaded = withContext(Dispatchers.IO) {
            SiblingFilesLoader(selectedFile).invoke()
        }
        // Unlike the directory load, this clears the list even when the rescan returns nothing.
        files.clear()
        files.addAll(reloaded)
        reloaded.forEach { backfill.enqueue(it.absolutePath) }
        // Select the file's position in the reloaded list, falling back to the first entry.
        val idx = reloaded.indexOfFirst { it.absolutePath == selectedFile.absolutePath }
        playlist.currentIndex = if (idx >= 0) idx else 0
        // selectedFile is reported even when it is missing from the reload and the index has
        // fallen back to 0.
        onSelected(selectedFile)
    }
}
