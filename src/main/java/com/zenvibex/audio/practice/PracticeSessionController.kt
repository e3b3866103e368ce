/*
 * Drives sentence-by-sentence practice on a shared PlayerEngine. Every public method holds the
 * object's lock, stops whatever is active, sets gains, seeks and plays, then moves the stage flow.
 * Sentence ends are detected only in onPosition and onEngineState, so the host must forward
 * positions and engine states to them. Recording reads microphone blocks on an IO coroutine into a
 * chunk list. finishRecording then hands that list to a scoring coroutine, which saves a
 * PracticeAttempt and updates the session summary. A generation counter drops results whose
 * session has since been restarted or exited.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.PlayerEngine
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 逐句跟唱的状态机。引擎须已准备好双轨（人声 + 伴奏）。
 *
 * - 示范：原唱从句首放到句尾；
 * - 录音：人声静音（引导模式下轻声），从句首前 500 ms 起放伴奏并录音，到句尾停，评分后存成绩与录音；
 * - 听我的：伴奏配自己的录音回放这一句。
 *
 * 句尾由宿主转来的 [onPosition] 判定；引擎出错或播完时 [onEngineState] 中止当前动作。
 */
class PracticeSessionController(
    private val engine: PlayerEngine,
    private val store: PracticeScoreStore,
    private val mic: MicrophoneInput,
    private val player: DesktopRecordingPlayer = DesktopRecordingPlayer(),
) {
    private val _stage = MutableStateFlow(PracticeStage.IDLE)
    val stage: StateFlow<PracticeStage> = _stage.asStateFlow()
    private val _selectedSentence = MutableStateFlow<PracticeSentence?>(null)
    val selectedSentence: StateFlow<PracticeSentence?> = _selectedSentence.asStateFlow()
    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    private val _listenMode = MutableStateFlow(PracticeListenMode.ACCOMPANIMENT)
    val listenMode: StateFlow<PracticeListenMode> = _listenMode.asStateFlow()
    private val _lastAttempt = MutableStateFlow<PracticeAttempt?>(null)
    val lastAttempt: StateFlow<PracticeAttempt?> = _lastAttempt.asStateFlow()
    private val _result = MutableStateFlow<PracticeSessionResult?>(null)
    val result: StateFlow<PracticeSessionResult?> = _result.asStateFlow()

    /** 录音电平（最近若干个 20 ms 块，0..1），给电平表用。 */
    private val _levels = MutableStateFlow<List<Float>>(emptyList())
    val levels: StateFlow<List<Float>> = _levels.asStateFlow()
    /**
     * tryEmit never suspends, so it can be called under the lock; the extra buffer holds up to
     * eight messages for slow collectors.
     */
    private val _message = MutableSharedFlow<String?>(extraBufferCapacity = 8)
    val message: Flow<String?> = _message

    var currentSongName: String? = null
        private set
    var currentReferencePcm44k: FloatArray? = null
        private set

    private var config: PracticeSessionConfig? = null
    private var sentences: List<PracticeSentence> = emptyList()

    /** 本次会话里每句的最高分，算小结用。 */
    private val sessionBest = mutableMapOf<Int, Float>()
    /**
     * startSession and exitPractice bump this. A scoring job remembers the value it started with
     * and discards its result if the value has changed.
     */
    private var generation = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var capture: Job? = null
    /**
     * Volatile because the capture coroutine polls it on an IO thread while stop and
     * finishRecording clear it under the lock.
     */
    @Volatile private var capturing = false
    /**
     * Each record replaces this with a fresh list, so a scoring job keeps its own take even after
     * a new recording starts.
     */
    private var chunks = ArrayList<FloatArray>()
    /**
     * The lead-in actually used for the current take. It is passed to the scorer along with the
     * take.
     */
    private var leadMs = 0L

    @Synchronized
    fun startSession(cfg: PracticeSessionConfig) {
        // stop runs before the generation bump; a take still being scored belongs to the old
        // generation and will be ignored.
        stop()
        generation++
        config = cfg
        sentences = cfg.sentences
        currentSongName = cfg.songName
        currentReferencePcm44k = cfg.referencePcm44k
        sessionBest.clear()
        _result.value = null
        _stage.value = PracticeStage.READY
        // select looks up past attempts by currentSongName, so the song name must be set before
        // this call.
        select(sentences.firstOrNull())
    }

    /** 分句改过之后换上新的句子表；选中的下标不变（越界时取最后一句）。 */
    @Synchronized
    fun updateSentences(list: List<PracticeSentence>) {
        sentences = list
        // Example: if index 7 is selected and the new list has 5 sentences, sentence 4 is chosen.
        // An empty list gives lastIndex −1, and the selection becomes null.
        _selectedSentence.value = _selectedSentence.value?.let { list.getOrNull(it.index.coerceAtMost(list.lastIndex)) }
    }

    @Synchronized
    fun selectSentence(i: Int, demo: Boolean) {
        // An out-of-range index or no active session leaves everything unchanged.
        val s = sentences.getOrNull(i) ?: return
        val cfg = config ?: return
        stop()
        select(s)
        _stage.value = PracticeStage.READY
        if (demo) {
            engine.vocalGain = 1f
            engine.accompGain = cfg.snapshot.accompGain
            // The stage stays READY when playFrom refuses because the engine is not playable.
            if (playFrom(s.startMs)) _stage.value = PracticeStage.DEMO
        }
    }

    @Synchronized
    fun record() {
        val s = _selectedSentence.value ?: return
        val cfg = config ?: return
        stop()
        // The lead-in is clipped so the seek never goes below 0. A sentence starting at 300 ms
        // records from 0 with a 300 ms lead.
        leadMs = minOf(LEAD_MS, s.startMs)
        try {
            mic.start(s.startMs - leadMs)
        } catch (e: Exception) {
            _message.tryEmit("未检测到麦克风")
            return
        }
        applyListenGain()
        engine.accompGain = cfg.snapshot.accompGain
        if (!playFrom(s.startMs - leadMs)) {
            // The mic was already started above, so it is stopped again when playback cannot
            // begin.
            mic.stop()
            return
        }
        // taken is a local alias: the loop keeps appending to this list even after a later record
        // replaces chunks.
        val taken = ArrayList<FloatArray>().also { chunks = it }
        _levels.value = emptyList()
        capturing = true
        _isRecording.value = true
        _stage.value = PracticeStage.RECORDING
        capture = scope.launch {
            try {
                while (capturing) {
                    val block = mic.read()
                    taken += block
                    val rms = sqrt(block.sumOf { it.toDouble() * it } / block.size).toFloat()
                    // The meter shows the block's RMS times 5, clipped at 1; for example, an RMS
                    // of 0.1 shows as 0.5. Only the last 40 values are kept.
                    _levels.value = (_levels.value + (rms * 5f).coerceAtMost(1f)).takeLast(METER_BLOCKS)
                }
            } finally {
                // The mic is stopped when the loop ends, whether capturing turned false or read
                // threw.
                mic.stop()
            }
        }
    }

    /** 听我的：伴奏从句首放，同时从对齐处回放录音。 */
    @Synchronized
    fun playTake(a: PracticeAttempt) {
        val s = sentences.getOrNull(a.sentenceIndex) ?: return
        stop()
        engine.vocalGain = 0f
        // The original vocal is muted so only the accompaniment plays under the take.
        if (!playFrom(s.startMs)) return
        // Starting the take at offsetMs lines its sentence start up with s.startMs in the
        // accompaniment.
        player.play(a.takePath, a.offsetMs)
        _stage.value = PracticeStage.PLAYBACK
    }

    @Synchronized
    fun setListenMode(mode: PracticeListenMode) {
        _listenMode.value = mode
        // Outside recording, the mode is only stored; it takes effect at the next record.
        if (_stage.value == PracticeStage.RECORDING) applyListenGain()
    }

    /** 停下示范、录音（不评分）或回放；评分中的不打断。 */
    @Synchronized
    fun stop() {
        // capturing and the take player are cleared in every stage. The engine is paused and the
        // stage reset only for DEMO, RECORDING or PLAYBACK, so SCORING and RESULT are left alone.
        // A recording stopped here is never scored.
        capturing = false
        _isRecording.value = false
        player.stop()
        if (_stage.value !in ACTIVE) return
        if (engine.state.value == PlaybackState.PLAYING) engine.pause()
        _stage.value = PracticeStage.READY
    }

    /** 退出跟唱：停下一切，把引擎参数恢复到进入前。 */
    @Synchronized
    fun exitPractice() {
        stop()
        val cfg = config ?: return
        // Bumping the generation makes any scoring still in flight drop its result.
        generation++
        with(cfg.snapshot) {
            engine.vocalGain = vocalGain
            engine.accompGain = accompGain
            engine.volume = volume
            engine.pitchSemitones = pitch
            engine.tempoRatio = speed
        }
        config = null
        sentences = emptyList()
        currentSongName = null
        currentReferencePcm44k = null
        _selectedSentence.value = null
        _lastAttempt.value = null
        _stage.value = PracticeStage.IDLE
    }

    /** 播到句尾：示范与回放停下，录音停下并评分。 */
    @Synchronized
    fun onPosition(ms: Long) {
        _positionMs.value = ms
        val s = _selectedSentence.value ?: return
        // 只认引擎此刻的位置：跳转前发出的旧位置不算。
        if (ms < s.endMs || engine.position.value < s.endMs) return
        when (_stage.value) {
            PracticeStage.RECORDING -> finishRecording(s)
            PracticeStage.DEMO, PracticeStage.PLAYBACK -> stop()
            else -> {}
        }
    }

    /** 出错时中止；播完时示范、回放停下，录音（末句）照常评分。 */
    @Synchronized
    fun onEngineState(state: PlaybackState) {
        if (state != PlaybackState.ERROR && state != PlaybackState.COMPLETED) return
        // Ignores events once the engine has moved to another state, and events that arrive while
        // nothing is active.
        if (_stage.value !in ACTIVE || engine.state.value != state) return
        val s = _selectedSentence.value
        // Reaching the end of the song while recording counts as the sentence end, so the last
        // sentence can still be scored.
        if (state == PlaybackState.COMPLETED && _stage.value == PracticeStage.RECORDING && s != null) return finishRecording(s)
        stop()
        if (state == PlaybackState.ERROR) _message.tryEmit("播放出错，已停止")
    }

    private fun select(s: PracticeSentence?) {
        _selectedSentence.value = s
        // 换句时显示这句最近一次的成绩（可能是以前练的）。
        _lastAttempt.value = s?.let { cur -> currentSongName?.let { store.load(it).attempts.lastOrNull { a -> a.sentenceIndex == cur.index } } }
    }

    private fun applyListenGain() {
        // WITH_GUIDE keeps the original vocal at 0.25; the other mode mutes it.
        engine.vocalGain = if (_listenMode.value == PracticeListenMode.WITH_GUIDE) GUIDE_GAIN else 0f
    }

    private fun playFrom(ms: Long): Boolean {
        if (engine.state.value !in PLAYABLE) {
            _message.tryEmit("伴唱轨还没准备好")
            return false
        }
        engine.seekTo(ms)
        if (engine.state.value != PlaybackState.PLAYING) engine.play()
        return true
    }

    private fun finishRecording(s: PracticeSentence) {
        val cfg = config ?: return
        // Returns quietly if no capture job was ever started.
        val job = capture ?: return
        val gen = generation
        val lead = leadMs
        val taken = chunks
        // The lock is held, so clearing capturing ends the read loop while the values copied above
        // still refer to this take.
        capturing = false
        _isRecording.value = false
        engine.pause()
        _stage.value = PracticeStage.SCORING
        scope.launch {
            // Waits for the read loop so its last block is in taken and the mic is stopped before
            // the take is assembled.
            job.join()
            val outcome = runCatching {
                // Blocks are concatenated in arrival order into one mono array.
                val take = FloatArray(taken.sumOf { it.size }).also { out ->
                    var at = 0
                    taken.forEach { it.copyInto(out, at); at += it.size }
                }
                val score = PracticeScorer.score(take, lead, cfg.referencePcm44k, s, cfg.semitones, cfg.tempo)
                val now = System.currentTimeMillis()
                val file = store.newTakeFile(cfg.songName, s.index, now)
                // The take is saved as mono WAV. The attempt keeps its absolute path and the
                // scorer's offsetMs for later playback and rendering.
                PracticeWav.write(file, take, 1)
                PracticeAttempt(s.index, score.total, score.pitch, score.rhythm, file.absolutePath, score.offsetMs, now)
                    .also { store.append(cfg.songName, it) }
            }
            // Results are published under the controller's lock, and skipped if startSession or
            // exitPractice ran after the recording finished.
            synchronized(this@PracticeSessionController) {
                if (gen != generation) return@launch
                outcome.onSuccess { a ->
                    _lastAttempt.value = a
                    // Keeps the best total per sentence. For example, totals of 55, then 72, then
                    // 60 for one sentence leave 72.
                    sessionBest[a.sentenceIndex] = maxOf(a.total, sessionBest[a.sentenceIndex] ?: 0f)
                    // practised counts sentences that have at least one scored take, and the
                    // average covers only those sentences.
                    _result.value = PracticeSessionResult(cfg.songName, sessionBest.size, sentences.size, sessionBest.values.average().toFloat())
                    if (a.total == 0f) _message.tryEmit("没有听到歌声，请靠近麦克风再唱一次")
                }.onFailure { _message.tryEmit("评分失败：${it.message}") }
                // If the user has already moved on to something else, the stage is left as it is.
                if (_stage.value == PracticeStage.SCORING) {
                    _stage.value = if (outcome.isSuccess) PracticeStage.RESULT else PracticeStage.READY
                }
            }
        }
    }

    private companion object {
        const val LEAD_MS = 500L
        const val GUIDE_GAIN = 0.25f
        const val METER_BLOCKS = 40
        val ACTIVE = setOf(PracticeStage.DEMO, PracticeStage.RECORDING, PracticeStage.PLAYBACK)
        val PLAYABLE = setOf(PlaybackState.READY, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.COMPLETED)
    }
}
