/*
 * Defines a blocking PCM sink with one fixed format and chooses an implementation for it. The
 * system sound card is used through javax.sound, or the first AudioOutput registered with
 * ServiceLoader when the stub property is set or the sound card fails to open. Callers receive an
 * output that is already open, write interleaved 16-bit frames that play at real-time pace, and
 * close it when done.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.platform.PlatformLog
import java.util.ServiceLoader
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * 声音输出设备：固定 44.1 kHz、16 bit、立体声，小端交错 PCM（每帧 [FRAME_BYTES] 字节）。
 * 用 [openAudioOutput] 取得一个已打开的输出。
 */
interface AudioOutput {
    /** 打开设备。 */
    fun open()

    /** 写入 PCM；设备缓冲满时阻塞，因此写入的节奏就是播放的节奏。 */
    fun write(pcm: ByteArray, offset: Int = 0, length: Int = pcm.size)

    /** 阻塞到已写入的声音播完。 */
    fun drain()

    /** 关闭设备，丢弃未播的声音。 */
    fun close()

    companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNELS = 2
        // Two channels × 2 bytes per 16-bit sample.
        const val FRAME_BYTES = 4
    }
}

/**
 * 打开声音输出：通常是系统声卡（[JavaSoundOutput]）；设置 `-Dzenvibex.audio.out=stub` 或声卡打不开时，
 * 用 ServiceLoader 找到的替身（stubs/ 里的 PacedAudioOutput）。
 */
fun openAudioOutput(): AudioOutput {
    // Any exception while opening the sound card falls through to the ServiceLoader path.
    if (System.getProperty("zenvibex.audio.out") != "stub") {
        try {
            return JavaSoundOutput().apply { open() }
        } catch (e: Exception) {
            PlatformLog.w("AudioOutput", "声卡不可用，改用替身输出：${e.message}")
        }
    }
    // Throws when no implementation is registered.
    val standIn = ServiceLoader.load(AudioOutput::class.java).firstOrNull()
        ?: throw IllegalStateException("没有可用的音频输出设备")
    return standIn.apply { open() }
}

/** 系统声卡：javax.sound 的 SourceDataLine。 */
internal class JavaSoundOutput : AudioOutput {
    /**
     * Null before open and after close; write and drain do nothing then.
     */
    private var line: SourceDataLine? = null

    override fun open() {
        // Signed 16-bit little-endian (bigEndian = false), matching the format the interface
        // promises.
        val format = AudioFormat(AudioOutput.SAMPLE_RATE.toFloat(), 16, AudioOutput.CHANNELS, true, false)
        // 约 150 ms 的缓冲：暂停、跳转时关闭线路即停声，延迟不大。
        line = AudioSystem.getSourceDataLine(format).apply {
            // The buffer is 44100 × 4 × 15 / 100 = 26460 bytes, which is 150 ms of stereo audio.
            open(format, AudioOutput.SAMPLE_RATE * AudioOutput.FRAME_BYTES * 15 / 100)
            start()
        }
    }

    override fun write(pcm: ByteArray, offset: Int, length: Int) {
        line?.write(pcm, offset, length)
    }

    override fun drain() {
        line?.drain()
    }

    override fun close() {
        line?.close()
        line = null
    }
}
