/*
 * Stand-in for the ONNX vocal-separation model (not available here). It does plain signal work
 * instead: ffmpeg decodes the song to 44.1 kHz stereo, "vocals" = mid (L+R)/2 and
 * "accompaniment" = side (L−R)/2, written as WAV under the SeparationFileResult names;
 * vocalRatio = 1 − rms(side)/rms(mid).
 */
package com.zenvibex.audio.platform

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Streams ffmpeg's raw 16-bit little-endian stereo output in one-second chunks, writing mid and
 * side mono samples to .tmp files behind a 44-byte placeholder that is overwritten with real WAV
 * headers once the frame count is known. Progress runs from 0 up to 0.99 as decoded frames are
 * measured against the probed duration, and is set to 1 only after the temp files replace the
 * outputs. A nonzero ffmpeg exit, or zero frames, deletes the temps and throws. prepare and
 * release do nothing.
 */
class OnnxVocalSeparator : VocalSeparator {
    private val mutableProgress = MutableStateFlow(0f)
    override val progress: StateFlow<Float> = mutableProgress

    override suspend fun prepare(modelsDir: String) {}

    override suspend fun separate(path: String): SeparationResult = withContext(Dispatchers.IO) {
        val ffmpeg = FFmpegResolver.find() ?: throw IOException("找不到 ffmpeg")
        mutableProgress.value = 0f
        val (vocals, accomp) = SeparationFileResult.filesFor(path)
        vocals.parentFile.mkdirs()
        val totalFrames = (com.zenvibex.core.data.repository.probeAudioDurationMs(path) ?: 0L) * RATE / 1000
        val process = ProcessBuilder(ffmpeg, "-v", "error", "-nostdin", "-i", path, "-vn", "-ac", "2", "-ar", "$RATE", "-f", "s16le", "-")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        var midSq = 0.0
        var sideSq = 0.0
        var frames = 0L
        val vTmp = File(vocals.parentFile, "${vocals.name}.tmp")
        val aTmp = File(accomp.parentFile, "${accomp.name}.tmp")
        RandomAccessFile(vTmp, "rw").use { v ->
            RandomAccessFile(aTmp, "rw").use { a ->
                v.setLength(0); a.setLength(0)
                v.write(ByteArray(44)); a.write(ByteArray(44))
                val buf = ByteArray(4 * RATE)
                val vOut = ByteArray(2 * RATE)
                val aOut = ByteArray(2 * RATE)
                process.inputStream.use { input ->
                    while (true) {
                        val count = input.readNBytes(buf, 0, buf.size) / 4
                        if (count == 0) break
                        for (i in 0 until count) {
                            val l = (buf[4 * i].toInt() and 0xff) or (buf[4 * i + 1].toInt() shl 8)
                            val r = (buf[4 * i + 2].toInt() and 0xff) or (buf[4 * i + 3].toInt() shl 8)
                            val mid = (l + r) / 2
                            val side = (l - r) / 2
                            midSq += mid.toDouble() * mid
                            sideSq += side.toDouble() * side
                            vOut[2 * i] = mid.toByte(); vOut[2 * i + 1] = (mid shr 8).toByte()
                            aOut[2 * i] = side.toByte(); aOut[2 * i + 1] = (side shr 8).toByte()
                        }
                        v.write(vOut, 0, 2 * count)
                        a.write(aOut, 0, 2 * count)
                        frames += count
                        if (totalFrames > 0) mutableProgress.value = (frames.toFloat() / totalFrames).coerceAtMost(0.99f)
                    }
                }
                writeHeader(v, frames); writeHeader(a, frames)
            }
        }
        if (process.waitFor() != 0 || frames == 0L) {
            vTmp.delete(); aTmp.delete()
            throw IOException("音频解码失败: $path")
        }
        vTmp.renameTo(vocals.also { it.delete() })
        aTmp.renameTo(accomp.also { it.delete() })
        mutableProgress.value = 1f
        val midRms = sqrt(midSq / frames)
        val ratio = if (midRms <= 0.0) 0f else (1.0 - sqrt(sideSq / frames) / midRms).toFloat().coerceIn(0f, 1f)
        SeparationResult(vocals.absolutePath, accomp.absolutePath, ratio)
    }

    override fun release() {}

    /** 16-bit 单声道 PCM WAV 头。 */
    private fun writeHeader(f: RandomAccessFile, frames: Long) {
        val data = frames * 2
        val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt((36 + data).toInt()).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data.toInt())
        f.seek(0)
        f.write(b.array())
    }

    companion object {
        private const val RATE = 44100

        /** 真实模型按并行实例数分配线程；替身无需理会。 */
        fun setParallelInstancesHint(n: Int) {}
    }
}
