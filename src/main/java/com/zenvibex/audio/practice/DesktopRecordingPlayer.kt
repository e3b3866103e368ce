/*
 * Plays a mono practice recording by converting its float samples to 16-bit stereo on a daemon
 * thread and writing them to an AudioOutput in blocks of BLOCK frames. Each play gets its own
 * AtomicBoolean flag, and stop sets the current one. A finishing thread clears playingPath only if
 * its flag is still the current one, so an older thread cannot clear a newer playback.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.AudioOutput
import com.zenvibex.audio.platform.openAudioOutput
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 回放自己的跟唱录音（单声道 WAV），经 [AudioOutput] 输出；同一时刻只放一条。 */
class DesktopRecordingPlayer {
    private val _playingPath = MutableStateFlow<String?>(null)

    /** 正在回放的录音路径，null 表示没有。 */
    val playingPath: StateFlow<String?> = _playingPath.asStateFlow()

    private var cancel = AtomicBoolean(true)

    /** 从录音的 fromMs 处开始放；读不了的文件不放。 */
    @Synchronized
    fun play(path: String, fromMs: Long = 0) {
        stop()
        // A read failure returns before playingPath is set, and since stop already ran, nothing is
        // left playing.
        val pcm = runCatching { PracticeWav.readMono(File(path)) }.getOrElse { return }
        val cancelled = AtomicBoolean(false).also { cancel = it }
        _playingPath.value = path
        thread(isDaemon = true, name = "take-player") {
            runCatching {
                val out = openAudioOutput()
                val block = ByteArray(BLOCK * AudioOutput.FRAME_BYTES)
                var i = PracticeWav.frameOf(fromMs).coerceAtLeast(0)
                while (!cancelled.get() && i < pcm.size) {
                    val n = minOf(BLOCK, pcm.size - i)
                    for (k in 0 until n) {
                        // Each mono sample is scaled to 16 bits and written little-endian to both
                        // channels of the frame.
                        val v = (pcm[i + k] * 32767f).roundToInt().coerceIn(-32768, 32767)
                        for (c in 0..1) {
                            block[4 * k + 2 * c] = v.toByte()
                            block[4 * k + 2 * c + 1] = (v shr 8).toByte()
                        }
                    }
                    out.write(block, 0, n * AudioOutput.FRAME_BYTES)
                    i += n
                }
                // A stopped playback skips drain, so stop does not wait for buffered audio.
                if (!cancelled.get()) out.drain()
                out.close()
            }
            synchronized(this) { if (cancel === cancelled) _playingPath.value = null }
        }
    }

    @Synchronized
    fun stop() {
        cancel.set(true)
        _playingPath.value = null
    }

    private companion object {
        const val BLOCK = PracticeWav.RATE / 50
    }
}
