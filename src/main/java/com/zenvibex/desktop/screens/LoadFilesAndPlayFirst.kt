/*
 * Scans the chosen directory's files and, if any come back, puts them in the shared playlist list,
 * queues each path for backfill and selects the first.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenvibex.desktop.BackfillState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadFilesAndPlayFirst(
    private val files: SnapshotStateList<java.io.File>,
    private val onSelected: (java.io.File) -> Unit,
    private val selectedFile: java.io.File,
    private val backfill: BackfillState,
    private val playlist: PlaylistWindowState,
) {

    suspend operator fun invoke() {
        // Only the scan runs on the IO dispatcher; the list and index updates below run back on
        // the caller's context.
        val loaded = withContext(Dispatchers.IO) {
            DirectoryFilesLoader(selectedFile).invoke()
        }
        // An empty scan leaves the list, the index and the selection as they were.
        if (loaded.isNotEmpty()) {
            files.clear()
            files.addAll(loaded)
            loaded.forEach { backfill.enqueue(it.absolutePath) }
            playlist.currentIndex = 0
            onSelected(loaded.first())
        }
    }
}
