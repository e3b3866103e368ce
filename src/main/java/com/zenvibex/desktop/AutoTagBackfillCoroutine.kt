/*
 * Scans the playlist and queues auto-tagging for files that still lack tags. It runs as a suspend
 * lambda whose CoroutineScope argument is ignored. It reads the repository from the Koin global
 * context and records queued work through BackfillState.
 */
package com.zenvibex.desktop

import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.desktop.screens.PlaylistWindowState
import kotlinx.coroutines.CoroutineScope
import org.koin.core.context.GlobalContext

internal class AutoTagBackfillCoroutine(
    private val playlistState: PlaylistWindowState,
    private val state: BackfillState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope) {
        val autoTagRepository = GlobalContext.get().get<AutoTagRepository>()
        // Iterates over a copy, so changes to the playlist during the scan do not affect this
        // pass.
        val files = playlistState.playlist.toList()
        // Marks every file whose tagging is not done and that has no auto tags.
        for (file in files) {
            val path = file.absolutePath
            val entry = state.entries.value[path]
            if (entry?.tagsState == TaskStatus.DONE) continue
            // A failed lookup yields null and so counts as missing tags. A file with no state
            // entry is checked too.
            val tags = runCatching {
                val songId = autoTagRepository.songIdForPath(path)
                autoTagRepository.getAutoTags(songId)
            }.getOrNull()
            if (tags.isNullOrEmpty()) {
                state.enqueueTag(path)
            }
        }
    }
}
