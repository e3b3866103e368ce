/*
 * Stand-in for the microphone (no capture device here). It "records" the audio file named by the setting
 * `zenvibex.mic.wav`: ffmpeg decodes it to 44.1 kHz mono from the song position the recording starts at,
 * and each read hands back the next 20 ms at real-time pace, so one whole-song file fits every sentence.
 * Found by ServiceLoader (stubs/resources/META-INF/services); used only while the setting is set.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.FFmpegResolver
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

class WavFileMicrophone : MicrophoneInput {
    private var process: Process? = null
    private var input: InputStream? = null
    private var started = 0L
    private var blocks = 0L
    private val bytes = ByteArray(MicrophoneInput.BLOCK * 4)

    override fun start(fromMs: Long) {
        val path = System.getProperty("zenvibex.mic.wav") ?: throw IllegalStateException("未设置 zenvibex.mic.wav")
        val ffmpeg = FFmpegResolver.find() ?: throw IllegalStateException("未找到 ffmpeg")
        process = ProcessBuilder(
            ffmpeg, "-v", "error", "-nostdin", "-ss", String.format(Locale.ROOT, "%.3f", fromMs / 1000.0), "-i", path,
            "-vn", "-ac", "1", "-ar", "${MicrophoneInput.SAMPLE_RATE}", "-f", "f32le", "pipe:1",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start().also { input = it.inputStream }
        started = System.nanoTime()
        blocks = 0
    }

    /** 文件读完后给静音。 */
    override fun read(): FloatArray {
        val n = input?.readNBytes(bytes, 0, bytes.size) ?: 0
        bytes.fill(0, n, bytes.size)
        val due = started + ++blocks * 20_000_000L
        val waitMs = (due - System.nanoTime()) / 1_000_000
        if (waitMs > 0) Thread.sleep(waitMs)
        return FloatArray(MicrophoneInput.BLOCK).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }
    }

    override fun stop() {
        process?.destroy()
        process = null
        input = null
    }
}
