/*
 * Gets a pitch track for an audio file and passes it to onLoaded. It uses a cached copy under
 * .zenvibex/pitch when one loads and otherwise extracts a new one. Failures are only printed, so
 * onLoaded is never called then.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.PitchTrack
import java.io.File

internal class PitchTrackLoader(
    private val homeDir: String,
    private val audioFile: File,
    private val audioPath: String,
    private val onLoaded: (PitchTrack) -> Unit,
) {
    suspend fun runSuspend() {
        try {
            val cacheDir = java.io.File(homeDir, ".zenvibex/pitch")
            // The cache is keyed by file name without extension, so same-named files in different
            // folders share one entry.
            val cacheFile = com.zenvibex.audio.platform.PitchTrackExtractor.cacheFileFor(audioFile.nameWithoutExtension, cacheDir)
            val cached = com.zenvibex.audio.platform.PitchTrackExtractor.load(cacheFile)
            if (cached != null) {
                onLoaded(cached)
                return
            }
            val separated = com.zenvibex.audio.platform.SeparationFileResult.findExisting(audioPath)
            // Uses the first path of an existing separation when found, otherwise the original
            // audio.
            val vocalPath = separated?.first ?: audioPath
            val track = com.zenvibex.audio.platform.PitchTrackExtractor.ensure(vocalPath, audioFile.nameWithoutExtension, cacheDir)
            onLoaded(track)
        } catch (e: Exception) {
            println("StageScreenActions 音高轨迹懒提取失败（不影响演唱）: ${e.message}")
        }
    }
}
