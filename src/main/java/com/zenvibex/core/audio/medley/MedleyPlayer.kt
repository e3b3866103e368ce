package com.zenvibex.core.audio.medley

import com.zenvibex.audio.platform.AudioOutput
import com.zenvibex.audio.platform.FFmpegAudio
import com.zenvibex.audio.platform.openAudioOutput
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.platform.PlatformLog
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * 串烧切点试听：切入点从切入处播 5 秒，切出点播切出前的 5 秒。同一时刻只有一个试听，
 * 新的试听或 [stop] 会停掉正在播的。
 */
class MedleyPlayer {
    /** 正在试听哪一段的哪一端。 */
    data class PreviewState(val segmentId: String, val isCutIn: Boolean)

    private val _previewState = MutableStateFlow<PreviewState?>(null)
    val previewState: StateFlow<PreviewState?> = _previewState.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null

    fun preview(segment: MedleySegment, isCutIn: Boolean) {
        stop()
        val startMs = if (isCutIn) segment.cutInPointMs else (segment.cutOutPointMs - PREVIEW_MS).coerceAtLeast(0L)
        _previewState.value = PreviewState(segment.id, isCutIn)
        val next = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val pcm = FFmpegAudio.decode(
                    segment.filePath, "-ss", "%.3f".format(Locale.ROOT, startMs / 1000.0), "-t", "%.3f".format(Locale.ROOT, PREVIEW_MS / 1000.0),
                    "-f", "s16le", "-ac", "${AudioOutput.CHANNELS}", "-ar", "${AudioOutput.SAMPLE_RATE}",
                )
                val out = openAudioOutput()
                try {
                    // 按 100 ms 一块写入，停止时最多再播一块
                    val chunk = AudioOutput.SAMPLE_RATE / 10 * AudioOutput.FRAME_BYTES
                    var pos = 0
                    while (pos < pcm.size) {
                        ensureActive()
                        val n = minOf(chunk, pcm.size - pos)
                        out.write(pcm, pos, n)
                        pos += n
                    }
                    out.drain()
                } finally {
                    out.close()
                }
            } catch (e: Exception) {
                if (e !is CancellationException) PlatformLog.w(TAG, "试听失败：${e.message}")
            } finally {
                // 已被新的试听取代时不清状态
                if (job === coroutineContext.job) _previewState.value = null
            }
        }
        job = next
        next.start()
    }

    fun stop() {
        job?.cancel()
        job = null
        _previewState.value = null
    }

    private companion object {
        const val TAG = "MedleyPlayer"
        const val PREVIEW_MS = 5_000L
    }
}
