package com.zenvibex.core.audio.medley.segmenter

import com.zenvibex.audio.platform.FFmpegResolver
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 用 ffmpeg 把任意音视频解码成 16 kHz 单声道 float PCM（标签分析、音高、波形共用）。 */
class PcmLoader {
    /** 解码失败、无音轨或找不到 ffmpeg 时返回 null。 */
    fun loadPcmDownsampled(path: String): FloatArray? {
        val ffmpeg = FFmpegResolver.find() ?: return null
        return runCatching {
            val process = ProcessBuilder(
                ffmpeg, "-v", "error", "-nostdin", "-i", path, "-vn", "-ac", "1", "-ar", "16000", "-f", "f32le", "-",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val bytes = process.inputStream.use { it.readBytes() }
            if (process.waitFor() != 0 || bytes.isEmpty()) return null
            val floats = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            FloatArray(floats.remaining()).also { floats.get(it) }
        }.getOrNull()
    }
}
