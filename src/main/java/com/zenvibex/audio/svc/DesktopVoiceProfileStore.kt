/*
 * Keeps voice profiles as one directory per id, each holding a properties file with the name,
 * sample paths and median pitch. add measures the median F0 of the samples before writing
 * anything, and rejects samples that have no voiced frames. list reads every directory back,
 * sorted by name, and skips any directory without that file.
 */
package com.zenvibex.audio.svc

import com.zenvibex.audio.platform.PitchTrackExtractor
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import java.io.File
import java.util.Properties
import java.util.UUID

/** 声音档案：名字、样本音频与样本人声的中位基频。 */
data class VoiceProfile(val id: String, val name: String, val samples: List<String>, val medianF0Hz: Float)

/** 声音档案库：每个档案一个目录 ~/.zenvibex/voice-profiles/<id>/，内有 profile.properties。 */
class DesktopVoiceProfileStore(
    private val dir: File = File(System.getProperty("user.home") ?: ".", ".zenvibex/voice-profiles"),
) {
    fun list(): List<VoiceProfile> =
        dir.listFiles { f -> f.isDirectory }.orEmpty().mapNotNull { load(it) }.sortedBy { it.name }

    /** 由样本建档；样本里听不出人声时抛出。 */
    fun add(name: String, samples: List<String>): VoiceProfile {
        val f0 = medianF0(samples)
        require(f0 > 0f) { "样本中没有可识别的人声" }
        val profile = VoiceProfile(UUID.randomUUID().toString(), name, samples, f0)
        val props = Properties().apply {
            setProperty("name", name)
            // Sample paths are joined with the platform path separator, and load splits them the
            // same way.
            setProperty("samples", samples.joinToString(File.pathSeparator))
            setProperty("medianF0Hz", f0.toString())
        }
        File(dir, profile.id).mkdirs()
        File(dir, "${profile.id}/profile.properties").outputStream().use { props.store(it, null) }
        return profile
    }

    fun remove(id: String) {
        // Removing the directory also removes the profile from list.
        File(dir, id).deleteRecursively()
    }

    private fun load(profileDir: File): VoiceProfile? {
        val file = File(profileDir, "profile.properties").takeIf { it.isFile } ?: return null
        val props = Properties().apply { file.inputStream().use { load(it) } }
        return VoiceProfile(
            profileDir.name,
            props.getProperty("name") ?: profileDir.name,
            props.getProperty("samples").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() },
            props.getProperty("medianF0Hz")?.toFloatOrNull() ?: 0f,
        )
    }
}

/** 各音频发声帧基频（YIN）的中位数；没有发声帧时为 0。 */
internal fun medianF0(paths: List<String>): Float {
    val voiced = paths.flatMap { path ->
        val pcm = PcmLoader().loadPcmDownsampled(path) ?: return@flatMap emptyList()
        // Only frames with a positive pitch count as voiced; audio that fails to load adds no
        // frames.
        PitchTrackExtractor.extract(pcm, 16000).frameHz.filter { it > 0f }
    }.sorted()
    // For an even count, the upper middle value is taken; for example, 4 values give index 2.
    return if (voiced.isEmpty()) 0f else voiced[voiced.size / 2]
}
