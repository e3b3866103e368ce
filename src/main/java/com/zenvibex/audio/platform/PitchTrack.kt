/*
 * Computes a per-frame fundamental frequency with a YIN search and caches it on disk in a binary
 * file. ensure first tries load on the cache file. On a miss it decodes through PcmLoader, runs
 * extract with a rate of 16000 and writes the track. extract can also be called directly with
 * other sample rates, as the practice scorer does.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.sqrt

/** 音高轨迹：每 [hopMs] 毫秒一帧的基频（Hz），0 表示无声/不发声。 */
class PitchTrack(val hopMs: Int, val frameHz: FloatArray)

/** YIN 基频提取，结果缓存到 <目录>/<歌名>.pitch。 */
object PitchTrackExtractor {
    const val HOP_MS = 10
    private const val MIN_HZ = 70
    private const val MAX_HZ = 1000
    private const val THRESHOLD = 0.15f
    private const val SILENCE_RMS = 0.01f

    fun cacheFileFor(stem: String, dir: File): File = File(dir, "$stem.pitch")

    /** 读缓存：格式为 hopMs、帧数、各帧 Hz（大端）；缺失或损坏返回 null。 */
    fun load(file: File): PitchTrack? = runCatching {
        DataInputStream(file.inputStream().buffered()).use { input ->
            val hop = input.readInt()
            // The frame count is read before the array is built, so a truncated file throws inside
            // runCatching and load returns null.
            PitchTrack(hop, FloatArray(input.readInt()) { input.readFloat() })
        }
    }.getOrNull()

    /** 有缓存直接返回，否则从 [audioPath] 提取并写缓存。 */
    fun ensure(audioPath: String, stem: String, dir: File): PitchTrack {
        val cache = cacheFileFor(stem, dir)
        load(cache)?.let { return it }
        val pcm = PcmLoader().loadPcmDownsampled(audioPath) ?: throw IOException("无法解码音频: $audioPath")
        val track = extract(pcm, 16000)
        dir.mkdirs()
        val tmp = File(dir, "${cache.name}.tmp")
        DataOutputStream(tmp.outputStream().buffered()).use { out ->
            out.writeInt(track.hopMs)
            out.writeInt(track.frameHz.size)
            track.frameHz.forEach { out.writeFloat(it) }
        }
        // The track is written to a .tmp file and only then moved over the cache name, so load
        // never reads a file that is still being written under that name.
        Files.move(tmp.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return track
    }

    /** YIN：差分函数 → 累积均值归一化 → 绝对阈值取首个谷 → 抛物线插值。 */
    fun extract(pcm: FloatArray, sampleRate: Int): PitchTrack {
        val hop = sampleRate * HOP_MS / 1000
        val window = sampleRate / 40
        val maxTau = sampleRate / MIN_HZ
        val minTau = sampleRate / MAX_HZ
        // At 16000 Hz: hop 160, window 400, maxTau 228, minTau 16, so input shorter than 630
        // samples gives zero frames. The extra 2 samples cover the read at tau = maxTau + 1.
        val frames = if (pcm.size < window + maxTau + 2) 0 else (pcm.size - window - maxTau - 2) / hop + 1
        val d = FloatArray(maxTau + 2)
        val out = FloatArray(frames)
        for (f in 0 until frames) {
            val start = f * hop
            var energy = 0f
            for (i in 0 until window) energy += pcm[start + i] * pcm[start + i]
            // Frames under the RMS floor keep their 0, meaning unvoiced.
            if (sqrt(energy / window) < SILENCE_RMS) continue
            var running = 0f
            for (tau in 1..maxTau + 1) {
                var sum = 0f
                for (i in 0 until window) {
                    val diff = pcm[start + i] - pcm[start + i + tau]
                    sum += diff * diff
                }
                running += sum
                // Divides each lag's difference by the mean difference over lags 1..tau, which is
                // the cumulative mean normalization.
                d[tau] = if (running > 0f) sum * tau / running else 1f
            }
            var tau = minTau
            while (tau <= maxTau && d[tau] >= THRESHOLD) tau++
            if (tau > maxTau) continue
            // After the first lag below THRESHOLD, walk on to the local minimum before
            // interpolating around it.
            while (tau < maxTau && d[tau + 1] < d[tau]) tau++
            val den = d[tau - 1] - 2 * d[tau] + d[tau + 1]
            val refined = if (den != 0f) tau + 0.5f * (d[tau - 1] - d[tau + 1]) / den else tau.toFloat()
            out[f] = sampleRate / refined
        }
        return PitchTrack(HOP_MS, out)
    }
}
