/*
 * Runs a one-time backfill on the IO dispatcher that passes every playlist file through the
 * TagAnalyzer, then sets a preference flag so that later runs skip it. The work is launched in the
 * held scope, not the receiver, so invoke returns at once.
 */
package com.zenvibex.desktop

import com.zenvibex.desktop.screens.DesktopPreferences
import com.zenvibex.desktop.screens.PlaylistWindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

internal class NonMusicBackfillLauncher(
    private val scope: CoroutineScope,
    private val state: PlaylistWindowState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            // Runs once; the preference flag records that the backfill has completed.
            val flagKey = "non_music_backfill_done_v4"
            val done = DesktopPreferences.getPreference(flagKey) == "1"
            if (done) return@launch

            val tagAnalyzer = GlobalContext.get().get<TagAnalyzer>()
            state.playlist.toList().forEach { file ->
                runCatching { tagAnalyzer.analyzeAndTag(file.absolutePath) }
            }
            DesktopPreferences.setPreference(flagKey, "1")
        }
    }
}
