/*
 * Plays one or two tracks by starting an ffmpeg process per track that writes raw stereo 16-bit
 * samples to a pipe. A Feeder thread mixes them and writes to an AudioOutput. Public calls are
 * synchronized on the engine and drive the PlaybackState machine, exposed with position and
 * duration as StateFlows and one-off events on a SharedFlow. start always halts and joins the
 * previous Feeder first, so one feeder at most is active. The generation counter discards probe
 * results that arrive after a newer load or a release.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.AudioOutput.Companion.FRAME_BYTES
import com.zenvibex.audio.platform.AudioOutput.Companion.SAMPLE_RATE
import java.io.InputStream
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 演唱台播放引擎：单轨（原曲）或双轨（人声 + 伴奏）。
 *
 * 每条轨一个 ffmpeg 解码进程，输出 44.1 kHz 立体声 s16le；升降调用 asetrate + aresample，变速用 atempo。
 * 送音线程每次读 20 ms，按 (人声·vocalGain + 伴奏·accompGain)·volume 混音后写入 [AudioOutput]。
 * 跳转、暂停后继续、改调或改速都从当前位置重新开始解码。位置与时长均为原曲的毫秒。
 */
class PlayerEngine {
    /** 升降调（半音）；播放中修改会从当前位置重启解码。 */
    @Volatile
    var pitchSemitones = 0f
        set(value) {
            // Only a real change restarts, so assigning the same value while playing does not
            // interrupt audio.
            if (field != value) { field = value; restartIfPlaying() }
        }

    /** 速度倍率（1 = 原速）；播放中修改会从当前位置重启解码。 */
    @Volatile
    var tempoRatio = 1f
        set(value) {
            if (field != value) { field = value; restartIfPlaying() }
        }

    // 音量与两轨增益在每个 20 ms 块混音时读取，即时生效。
    @Volatile var volume = 1f
    @Volatile var vocalGain = 1f
    @Volatile var accompGain = 1f

    /**
     * With 16 slots and DROP_OLDEST, tryEmit always succeeds; if collectors fall behind, the
     * oldest unread event is lost.
     */
    private val _events = MutableSharedFlow<PlaybackEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<PlaybackEvent> = _events.asSharedFlow()
    private val _state = MutableStateFlow(PlaybackState.IDLE)
    val state: StateFlow<PlaybackState> = _state.asStateFlow()
    private val _position = MutableStateFlow(0L)
    val position: StateFlow<Long> = _position.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    private var tracks: List<String> = emptyList()
    /**
     * Bumped by every load and release; a prepare thread publishes only if the value still equals
     * the one it captured.
     */
    private var generation = 0
    private var feeder: Feeder? = null

    /** 准备单轨；立即返回，随后 READY + MediaReady 或 ERROR + Error。 */
    fun prepare(path: String) = load(listOf(path))

    /** 准备双轨（人声 + 伴奏），两轨同步播放、分别调增益。 */
    fun prepareDualTrack(vocalPath: String, accompPath: String) = load(listOf(vocalPath, accompPath))

    @Synchronized
    private fun load(paths: List<String>) {
        halt()
        // halt runs first so the old feeder has stopped updating position and state before they
        // are reset here.
        val gen = ++generation
        tracks = paths
        _position.value = 0
        _duration.value = 0
        _state.value = PlaybackState.PREPARING
        thread(isDaemon = true, name = "player-prepare") {
            // Duration is the longest probed track; a probe failure on any track fails the whole
            // load.
            val probed = runCatching { paths.maxOf { FFmpegAudio.probe(it).durationMs } }
            // Taking the engine lock keeps the generation check and the state update from
            // interleaving with load, release or play.
            synchronized(this) {
                // 准备期间又换了歌或释放了：结果作废。
                if (gen != generation) return@thread
                probed.onSuccess {
                    _duration.value = it
                    _state.value = PlaybackState.READY
                    _events.tryEmit(PlaybackEvent.MediaReady(it))
                }.onFailure {
                    _state.value = PlaybackState.ERROR
                    _events.tryEmit(PlaybackEvent.Error(it.message ?: "音频加载失败"))
                }
            }
        }
    }

    /** 从当前位置播放；已播完则从头开始。 */
    @Synchronized
    fun play() {
        when (_state.value) {
            // Resumes from the stored position, so a seek made while READY or PAUSED takes effect
            // here.
            PlaybackState.READY, PlaybackState.PAUSED -> start(_position.value)
            PlaybackState.COMPLETED -> start(0)
            else -> {}
        }
    }

    @Synchronized
    fun pause() {
        if (_state.value != PlaybackState.PLAYING) return
        halt()
        _state.value = PlaybackState.PAUSED
    }

    /** 暂停并回到开头，状态回到 READY。 */
    @Synchronized
    fun stop() {
        halt()
        // IDLE, PREPARING and ERROR keep their state; only the position resets.
        if (_state.value == PlaybackState.PLAYING || _state.value == PlaybackState.PAUSED || _state.value == PlaybackState.COMPLETED) {
            _state.value = PlaybackState.READY
        }
        _position.value = 0
    }

    /** 跳到 positionMs（限制在 0..时长）；播放中从那里继续，播完后跳转则停在那里（PAUSED）。 */
    @Synchronized
    fun seekTo(positionMs: Long) {
        // Example: with duration 180000, seekTo(-5) gives 0 and seekTo(200000) gives 180000; while
        // duration is still 0 every target becomes 0.
        val target = positionMs.coerceIn(0, _duration.value.coerceAtLeast(0))
        when (_state.value) {
            PlaybackState.PLAYING -> start(target)
            PlaybackState.COMPLETED -> {
                _position.value = target
                _state.value = PlaybackState.PAUSED
            }
            else -> _position.value = target
        }
    }

    /** 停止播放、结束解码进程，回到 IDLE。 */
    @Synchronized
    fun release() {
        halt()
        // Invalidates any probe still running for the previous tracks.
        generation++
        tracks = emptyList()
        _state.value = PlaybackState.IDLE
        _position.value = 0
        _duration.value = 0
    }

    @Synchronized
    private fun restartIfPlaying() {
        if (_state.value == PlaybackState.PLAYING) start(_position.value)
    }

    private fun start(fromMs: Long) {
        halt()
        _position.value = fromMs
        _state.value = PlaybackState.PLAYING
        // Pitch and tempo are captured now; later changes reach the audio only through
        // restartIfPlaying, which builds a new Feeder.
        feeder = Feeder(tracks, fromMs, pitchSemitones, tempoRatio).also { it.start() }
    }

    /** 结束送音线程；它不取本对象的锁，所以可在锁内等它退出。 */
    private fun halt() {
        val f = feeder ?: return
        feeder = null
        f.cancel()
        // The join is skipped on the feeder's own thread, where waiting for itself would never
        // return.
        if (Thread.currentThread() !== f) f.join()
    }

    /** 送音线程：各轨解码进程 → 混音 → 声音输出，直到结尾或被取消。 */
    private inner class Feeder(
        private val paths: List<String>,
        private val startMs: Long,
        semitones: Float,
        private val tempo: Float,
    ) : Thread("player-feeder") {
        private val filter = audioFilter(semitones, tempo)
        @Volatile private var cancelled = false
        /**
         * Volatile so that cancel, called from another thread, sees the processes started in run
         * and can destroy them.
         */
        @Volatile private var decoders: List<Process> = emptyList()

        init { isDaemon = true }

        fun cancel() {
            cancelled = true
            // Destroying the decoders closes their pipes, so a blocked read in run returns or
            // throws instead of waiting.
            decoders.forEach { it.destroy() }
        }

        override fun run() {
            var output: AudioOutput? = null
            try {
                decoders = paths.map { startDecoder(it) }
                val streams = decoders.map { it.inputStream }
                output = openAudioOutput()
                val inputs = paths.map { ByteArray(BLOCK_BYTES) }
                val mixed = ByteArray(BLOCK_BYTES)
                var frames = 0L
                while (!cancelled) {
                    // The longest read of this round sets the block length, shorter tracks are
                    // zero-padded by readBlock, and the length is rounded down to whole frames.
                    // For example, one track reading a full block and the other half a block gives
                    // a full block. All tracks reading nothing ends the loop.
                    val n = streams.indices.maxOf { readBlock(streams[it], inputs[it]) } / FRAME_BYTES * FRAME_BYTES
                    if (n <= 0) break
                    mix(inputs, mixed, n)
                    output.write(mixed, 0, n)
                    frames += n / FRAME_BYTES
                    // Position converts output frames to milliseconds and scales by tempo to get
                    // original-song time. For example, at tempo 1.5, SAMPLE_RATE frames of output
                    // add 1500 ms.
                    _position.value = startMs + (frames * 1000.0 / SAMPLE_RATE * tempo).toLong()
                }
                // A cancelled feeder leaves state alone; the caller that halted it sets the next
                // state.
                if (cancelled) return
                // drain lets buffered audio finish before COMPLETED is published; a cancel during
                // drain suppresses the completion.
                output.drain()
                if (!cancelled) {
                    _state.value = PlaybackState.COMPLETED
                    _events.tryEmit(PlaybackEvent.PlaybackEnded)
                }
            } catch (e: Exception) {
                // Failures after cancel, such as reads on destroyed processes, are not reported.
                if (!cancelled) {
                    _state.value = PlaybackState.ERROR
                    _events.tryEmit(PlaybackEvent.Error("播放失败：${e.message}"))
                }
            } finally {
                // Destroys the decoders and closes the output on every exit path, including errors
                // and cancel.
                decoders.forEach { it.destroy() }
                output?.close()
            }
        }

        /**
         * Putting -ss before -i seeks in the input; Locale.ROOT keeps the decimal separator a dot
         * whatever the default locale is.
         */
        private fun startDecoder(path: String): Process = ProcessBuilder(
            FFmpegAudio.ffmpeg(), "-v", "error", "-nostdin",
            "-ss", String.format(Locale.ROOT, "%.3f", startMs / 1000.0), "-i", path, "-vn",
            "-af", filter, "-f", "s16le", "-ac", "2", "-ar", "$SAMPLE_RATE", "pipe:1",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()

        /** 读满一块（短轨读完后补静音），返回实际读到的字节数。 */
        private fun readBlock(input: InputStream, block: ByteArray): Int {
            val n = input.readNBytes(block, 0, block.size)
            // Bytes past what was read are zeroed, so a track that ended early adds silence to the
            // mix.
            block.fill(0, n, block.size)
            return n
        }

        /** (人声·vocalGain + 伴奏·accompGain)·volume；单轨时只乘 volume。 */
        private fun mix(inputs: List<ByteArray>, out: ByteArray, n: Int) {
            // Gains and volume are read once per block, so a change is heard from the next block.
            val gains = if (inputs.size == 2) floatArrayOf(vocalGain, accompGain) else floatArrayOf(1f)
            val vol = volume
            for (i in 0 until n step 2) {
                var sum = 0f
                for (t in inputs.indices) {
                    val b = inputs[t]
                    // Each byte pair is one little-endian signed 16-bit sample of one channel; the
                    // high byte keeps its sign through toInt. Both channels of a track get the
                    // same gain.
                    sum += ((b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)) * gains[t]
                }
                // Clipping comes after summing and volume, so loud mixes saturate at the 16-bit
                // limits instead of wrapping around.
                val v = (sum * vol).roundToInt().coerceIn(-32768, 32767)
                out[i] = v.toByte()
                out[i + 1] = (v shr 8).toByte()
            }
        }
    }

    private companion object {
        /** 20 ms 一块。 */
        const val BLOCK_BYTES = SAMPLE_RATE / 50 * FRAME_BYTES

        /**
         * 升降调与变速的滤镜：asetrate 把音高（连同速度）乘 2^(st/12)，aresample 回到 44.1 kHz，
         * atempo 再把速度校正到 tempo（每级限 0.5..2，超出就串联）。
         */
        fun audioFilter(semitones: Float, tempo: Float): String {
            // The leading aresample is always present, even with no pitch or tempo change.
            val parts = mutableListOf("aresample=$SAMPLE_RATE")
            var speed = 1.0
            if (semitones != 0f) {
                // Example for +3 semitones at tempo 1: the rate becomes
                // round(SAMPLE_RATE·2^(3/12)), which also speeds playback up by about 1.189. t
                // then comes out near 0.841, and that final atempo brings the speed back to 1.
                val rate = (SAMPLE_RATE * 2.0.pow(semitones / 12.0)).roundToInt()
                parts += listOf("asetrate=$rate", "aresample=$SAMPLE_RATE")
                speed = rate.toDouble() / SAMPLE_RATE
            }
            var t = tempo / speed
            // Example for -24 semitones at tempo 1: speed is 0.25 and t = 4. The loop adds one
            // atempo=2 and leaves t = 2, so the final stage is atempo=2.000000.
            while (t > 2.0) { parts += "atempo=2"; t /= 2.0 }
            while (t < 0.5) { parts += "atempo=0.5"; t /= 0.5 }
            // With no pitch shift and tempo 1, t is exactly 1.0 and no atempo stage is added.
            if (t != 1.0) parts += String.format(Locale.ROOT, "atempo=%.6f", t)
            return parts.joinToString(",")
        }
    }
}
