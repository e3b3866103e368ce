/*
 * Produces one cover track in a fixed order. It reuses or creates the vocal/accompaniment split,
 * measures the original vocal's median F0 and derives a semitone shift toward the profile's F0. It
 * then prepares the converter and converts and mixes into the covers directory. Progress is
 * reported at fixed points: 0, 0.4, 0.5 and 1.
 */
package com.zenvibex.audio.svc

import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.audio.platform.VoiceConverter
import com.zenvibex.desktop.AlbumTrackMixRequest
import com.zenvibex.desktop.DefaultAlbumConverter
import java.io.File
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AI 翻唱：分离（已有分离产物时直接用）→ 人声转换，整首按档案与原唱的基频差移调 → 与伴奏混音，
 * 混音与歌曲集相同（[DefaultAlbumConverter]）。成品为 ~/.zenvibex/covers/<歌名>-<档案名>.wav。
 */
class SvcCoverPipeline(
    private val separator: VocalSeparator,
    private val converterProvider: () -> VoiceConverter,
) {
    suspend fun run(song: String, profile: VoiceProfile, onProgress: (Float) -> Unit): String {
        val root = File(System.getProperty("user.home") ?: ".", ".zenvibex")
        onProgress(0f)
        // The separator is prepared only when no existing split is found.
        val (vocals, accomp) = SeparationFileResult.findExisting(song) ?: run {
            separator.prepare(File(root, "models").path)
            separator.separate(song).let { it.vocalsPath to it.accompanimentPath }
        }
        onProgress(0.4f)
        val vocalF0 = withContext(Dispatchers.IO) { medianF0(listOf(vocals)) }
        // Example: a 220 Hz profile over a 110 Hz vocal gives 12·log2(2) = +12. The shift is
        // rounded and held within ±12, and it is 0 when the vocal has no voiced frames.
        val shift = if (vocalF0 > 0f) (12 * log2(profile.medianF0Hz / vocalF0)).roundToInt().coerceIn(-12, 12) else 0
        val converter = converterProvider()
        converter.prepare(File(root, "voice-models").path)
        onProgress(0.5f)
        val coversDir = File(root, "covers")
        // Characters not allowed in file names are replaced with _ in the combined
        // song-and-profile name.
        val name = "${File(song).nameWithoutExtension}-${profile.name}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val out = File(coversDir, "$name.wav")
        DefaultAlbumConverter(coversDir).convertTrack(converter, AlbumTrackMixRequest(vocals, accomp, shift, 0f, out.path))
        onProgress(1f)
        return out.absolutePath
    }
}
