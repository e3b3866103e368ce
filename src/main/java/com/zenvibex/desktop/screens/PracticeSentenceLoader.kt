/*
 * Prepares a line-by-line practice session inside one coroutine and reports progress through
 * Compose MutableState fields shared with the screen. If separated stems exist and the track is
 * not yet ready, it loads them as a dual track and waits for READY; on failure it falls back to
 * the whole file and disables practice. It then decodes the reference vocal to 44.1 kHz, takes
 * sentences from a stored override or from the lyric splitter, and starts the session controller
 * with a snapshot of the current stage parameters.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.platform.KaraokeScoringService
import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.practice.EngineSnapshot
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSentenceOverrideStore
import com.zenvibex.audio.practice.PracticeSentenceSplitter
import com.zenvibex.audio.practice.PracticeSessionConfig
import com.zenvibex.audio.practice.PracticeSessionController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class PracticeSentenceLoader(
    private val audioPathState: MutableState<String>,
    private val trackReadyState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val engine: PlayerEngine,
    private val canPracticeState: MutableState<Boolean>,
    private val practiceStartedState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val lyricResultState: MutableState<LyricResult?>,
    private val lyricResult: LyricResult?,
    private val wordLinesState: MutableState<List<WordLine>?>,
    private val overrideStore: PracticeSentenceOverrideStore,
    private val durationProvider: () -> Long,
    private val scoringService: KaraokeScoringService,
    private val referencePath: String,
    private val sentencesState: MutableState<List<PracticeSentence>>,
    private val stageParamsProvider: () -> StageAudioParams,
    private val sessionController: PracticeSessionController,
) {
    /**
     * Returns at once; all work runs in the launched coroutine, with decoding moved to the IO
     * dispatcher.
     */
    fun run(scope: CoroutineScope) {
        scope.launch {
            val stems = SeparationFileResult.findExisting(audioPathState.value)
            // With no stems, or a track already marked ready, this block is skipped and
            // canPracticeState is left as it is.
            if (stems != null && !trackReadyState.value) {
                statusState.value = "正在加载伴唱轨…"
                engine.prepareDualTrack(stems.first, stems.second)
                val awaited = withTimeoutOrNull(30_000L) {
                    PlaybackStateAwaiter(engine).awaitReady()
                }
                // A timeout yields null, which fails this check just like any state other than
                // READY.
                if (awaited != PlaybackState.READY) {
                    // 轨道加载失败：回退整首，禁用练习入口
                    engine.prepare(audioPathState.value)
                    canPracticeState.value = false
                    practiceStartedState.value = false
                    statusState.value = ""
                    errorState.value = "伴唱轨加载失败，无法进入逐句练习"
                    return@launch
                }
                trackReadyState.value = true
                canPracticeState.value = true
            }
            // Any exception thrown while loading, including the unsupported sample rate error from
            // loadReferencePcm, ends up in onFailure.
            runCatching {
                statusState.value = "正在加载练习参考人声…"
                val refPcm = withContext(Dispatchers.IO) { loadReferencePcm() }
                // The state value wins over the constructor value, which is used only when the
                // state holds null.
                val lyric = lyricResultState.value ?: lyricResult
                val words = wordLinesState.value
                val wlCount = words?.sumOf { it.words.size } ?: 0
                val stemName = File(audioPathState.value).nameWithoutExtension
                // The override is keyed by file stem and total word count: lines with 3 and 4
                // words give 7, and null word lines give 0.
                val cached = overrideStore.load(stemName, wlCount)
                // The splitter runs only when no stored override matches.
                val sentences = cached
                    ?: PracticeSentenceSplitter.split(lyric, words, durationProvider())
                PracticePreparedSession(sentences, refPcm)
            }.onSuccess { prepared ->
                statusState.value = ""
                sentencesState.value = prepared.sentences
                // Snapshot the current stage params for the session.
                val stageParams = stageParamsProvider()
                sessionController.startSession(
                    PracticeSessionConfig(
                        File(audioPathState.value).nameWithoutExtension,
                        prepared.sentences,
                        prepared.referencePcm44k,
                        stageParams.pitchSemitones,
                        stageParams.tempoRatio,
                        EngineSnapshot(
                            vocalGain = stageParams.vocalGain,
                            accompGain = stageParams.accompGain,
                            volume = stageParams.volume,
                            pitch = stageParams.pitchSemitones,
                            speed = stageParams.tempoRatio,
                        ),
                    )
                )
            }.onFailure { e ->
                statusState.value = ""
                practiceStartedState.value = false
                errorState.value = "练习加载失败：${e.message}"
            }
        }
    }

    /**
     * Only 44100 and 88200 Hz are accepted; a 48000 Hz source throws and the user sees the
     * load-failure message.
     */
    private fun loadReferencePcm(): FloatArray {
        val raw = scoringService.decodeAudio(referencePath)
        return when (raw.sampleRate) {
            44100 -> raw.pcm
            88200 -> downsample2x(raw.pcm)
            else -> throw IllegalStateException("无法归一到 44.1k 参考人声（源采样率 ${raw.sampleRate}）")
        }
    }

    /** 2 倍降采样：相邻两个样本取平均。 */
    private fun downsample2x(x: FloatArray): FloatArray {
        // The output length rounds up: 5 input samples give 3 output samples.
        val y = FloatArray((x.size + 1) / 2)
        for (i in y.indices) {
            val a = x[2 * i]
            // For an odd length the last sample pairs with itself, so its average equals that
            // sample.
            val b = if (2 * i + 1 < x.size) x[2 * i + 1] else a
            y[i] = 0.5f * (a + b)
        }
        return y
    }
}
