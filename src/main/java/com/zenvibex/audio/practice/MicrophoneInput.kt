/*
 * Supplies microphone audio as blocks of BLOCK float samples. When zenvibex.mic.wav is set, it
 * uses the first MicrophoneInput that ServiceLoader finds; otherwise, or if none is found, it uses
 * the system capture line through JavaSoundMicrophone.
 */
package com.zenvibex.audio.practice

import java.util.ServiceLoader
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine

/** 麦克风：44.1 kHz 单声道，每次 [read] 阻塞到录满 20 ms（882 个 -1..1 的样本）。 */
interface MicrophoneInput {
    /** 开始录音；fromMs 是此刻原曲播到的位置。没有可用设备时抛出。 */
    fun start(fromMs: Long)

    fun read(): FloatArray

    fun stop()

    companion object {
        const val SAMPLE_RATE = 44100
        const val BLOCK = SAMPLE_RATE / 50

        /**
         * 系统麦克风（[JavaSoundMicrophone]）；设置了 `zenvibex.mic.wav` 时用 ServiceLoader 找到的替身
         * （stubs/ 里的 WavFileMicrophone，按实时节奏读那个 WAV）。
         */
        fun open(): MicrophoneInput =
            System.getProperty("zenvibex.mic.wav")
                ?.let { ServiceLoader.load(MicrophoneInput::class.java).firstOrNull() }
                ?: JavaSoundMicrophone()
    }
}

/** 系统麦克风：javax.sound 的 TargetDataLine。 */
class JavaSoundMicrophone : MicrophoneInput {
    private var line: TargetDataLine? = null
    /**
     * Two bytes per 16-bit sample, and the buffer is reused by every read.
     */
    private val bytes = ByteArray(MicrophoneInput.BLOCK * 2)

    override fun start(fromMs: Long) {
        val format = AudioFormat(MicrophoneInput.SAMPLE_RATE.toFloat(), 16, 1, true, false)
        line = AudioSystem.getTargetDataLine(format).apply {
            open(format)
            start()
        }
    }

    override fun read(): FloatArray {
        val n = line?.read(bytes, 0, bytes.size) ?: 0
        // A short read leaves zeros, so read always returns a full block; with no open line it
        // returns silence at once instead of blocking.
        bytes.fill(0, n.coerceAtLeast(0), bytes.size)
        // Signed little-endian 16-bit to float: -32768 becomes -1 and 32767 becomes just under 1.
        return FloatArray(MicrophoneInput.BLOCK) { i ->
            ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)) / 32768f
        }
    }

    override fun stop() {
        line?.close()
        line = null
    }
}
