package com.zenvibex.core.audio.medley

import com.zenvibex.audio.platform.FFmpegAudio
import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import java.util.Locale

/** 导出串烧：ffmpeg 截取各启用段，相邻两段以 2 秒交叉淡化（acrossfade）相接，编码为 MP3。 */
class MedleyExporter {
    /** 写到 [outDir]/<名称>.mp3 并返回该文件；没有启用的段或 ffmpeg 失败时抛出。 */
    fun export(sequence: MedleySequence, outDir: String): File {
        val segments = sequence.segments.filter { it.enabled && it.durationMs > 0 }
        require(segments.isNotEmpty()) { "没有可导出的段" }
        val out = File(outDir, sequence.name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { sequence.id } + ".mp3")
        out.parentFile?.mkdirs()
        val args = mutableListOf<String>()
        segments.forEach { s ->
            args += listOf("-ss", seconds(s.cutInPointMs), "-t", seconds(s.durationMs), "-i", s.filePath)
        }
        // 统一格式后逐段串接；淡化时长不超过相邻两段中较短者的一半
        val graph = StringBuilder()
        segments.indices.forEach { graph.append("[$it:a]aformat=sample_rates=44100:channel_layouts=stereo[s$it];") }
        var last = "s0"
        for (i in 1 until segments.size) {
            val fade = minOf(CROSSFADE_MS, segments[i - 1].durationMs / 2, segments[i].durationMs / 2)
            graph.append("[$last][s$i]acrossfade=d=${seconds(fade)}[x$i];")
            last = "x$i"
        }
        args += listOf("-filter_complex", graph.toString().removeSuffix(";"), "-map", "[$last]", "-c:a", "libmp3lame", "-q:a", "2", out.path)
        FFmpegAudio.run(*args.toTypedArray())
        return out
    }

    private fun seconds(ms: Long) = "%.3f".format(Locale.ROOT, ms / 1000.0)

    private companion object {
        const val CROSSFADE_MS = 2_000L
    }
}
