/*
 * Converts between float samples in −1..1 and 16-bit signed little-endian PCM WAV at 44.1 kHz, and
 * turns milliseconds into frame positions. write clips and rounds each sample and lets javax.sound
 * write the header. readMono reads the raw 16-bit data back as single-channel samples.
 */
package com.zenvibex.audio.practice

import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.roundToInt

/** 练习录音与成品的 WAV：16 bit、44.1 kHz，样本为 -1..1 的浮点（多声道时交错）。 */
internal object PracticeWav {
    const val RATE = 44100

    /**
     * Multiplying before dividing keeps whole-ms values exact: 250 ms gives 11 025 frames.
     */
    fun frameOf(ms: Long): Int = (ms * RATE / 1000).toInt()

    fun write(file: File, samples: FloatArray, channels: Int) {
        val bytes = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            // Example: 0.5 becomes 16 384 (16 383.5 rounded), and 1.2 is clamped to 32 767.
            val v = (samples[i] * 32767f).roundToInt().coerceIn(-32768, 32767)
            bytes[2 * i] = v.toByte()
            bytes[2 * i + 1] = (v shr 8).toByte()
        }
        file.parentFile?.mkdirs()
        val format = AudioFormat(RATE.toFloat(), 16, channels, true, false)
        AudioSystem.write(
            AudioInputStream(ByteArrayInputStream(bytes), format, (samples.size / channels).toLong()),
            AudioFileFormat.Type.WAVE, file,
        )
    }

    /** 读本包写的单声道录音。 */
    fun readMono(file: File): FloatArray = AudioSystem.getAudioInputStream(file).use { input ->
        val b = input.readAllBytes()
        // The low byte is masked to unsigned while the high byte keeps its sign, so the bytes
        // 0x00, 0x80 give −32 768, which maps to −1.0.
        FloatArray(b.size / 2) { ((b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)) / 32768f }
    }
}
