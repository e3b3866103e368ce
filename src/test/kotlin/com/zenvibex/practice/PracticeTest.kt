/*
 * Tests the karaoke practice pipeline in a temporary home directory, using WAV files made by an
 * ffmpeg found on the PATH. One test runs a full PracticeSessionController session whose
 * microphone reads the WAV named by the zenvibex.mic.wav property, so a take can be the vocal stem
 * itself or silence. Another renders a song from stored takes and a synthetic reference with
 * PracticeSongRenderer and SongExporter, then measures loudness per sentence. The last covers
 * sentence splitting, override storage and file-name cleaning without any audio. The helpers sine
 * and rms work on float samples at 44 100 Hz.
 */
package com.zenvibex.practice

import androidx.compose.runtime.mutableStateOf
import com.zenvibex.audio.lyric.LyricLine
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.audio.platform.KaraokeScoringService
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.practice.MicrophoneInput
import com.zenvibex.audio.practice.PracticeAttempt
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSentenceOverrideStore
import com.zenvibex.audio.practice.PracticeSentenceSplitter
import com.zenvibex.audio.practice.PracticeSessionController
import com.zenvibex.audio.practice.PracticeSongRenderer
import com.zenvibex.audio.practice.PracticeStage
import com.zenvibex.audio.practice.PracticeWav
import com.zenvibex.audio.practice.sanitizePracticeFileName
import com.zenvibex.desktop.SongExporter
import com.zenvibex.desktop.screens.BestScoresPerSentence
import com.zenvibex.desktop.screens.PracticeSentenceLoader
import com.zenvibex.desktop.screens.StageAudioParams
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PracticeTest {
    private val dir = createTempDirectory("practice").toFile()

    init {
        // Score stores, renders and exports all resolve under this home, as the paths asserted
        // later show.
        System.setProperty("user.home", dir.path)
        System.setProperty("zenvibex.audio.out", "stub")
    }

    /**
     * Unlike the medley tests, this calls "ffmpeg" from the PATH; the inputs follow "-f lavfi",
     * and "-f wav" forces WAV output whatever the file name.
     */
    private fun ffmpeg(out: File, vararg input: String): String {
        out.parentFile.mkdirs()
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi") + input + listOf("-f", "wav", out.path))
            .redirectErrorStream(true).start()
        assertEquals(0, p.waitFor(), p.inputStream.bufferedReader().readText())
        return out.path
    }

    /**
     * Sample it of a sine at hz with peak amp, assuming 44 100 samples per second.
     */
    private fun sine(hz: Double, amp: Float, frames: Int) = FloatArray(frames) { amp * sin(2 * PI * hz * it / 44100).toFloat() }

    /**
     * Root mean square of samples from..to-1, so to must exceed from; for a pure sine it is
     * amplitude/√2, e.g. 0.5 → 0.354 and 0.25 → 0.177.
     */
    private fun rms(x: FloatArray, from: Int, to: Int) = sqrt((from until to).sumOf { x[it].toDouble() * x[it] } / (to - from))

    @Test
    fun sessionLoadsSentencesRecordsScoresAndKeepsTakes() = runBlocking {
        // The song file stays empty; only its path matters, because filesFor derives the vocal and
        // accompaniment paths from it.
        val song = File(dir, "歌.wav").apply { writeText("") }.path
        val (vocal, accomp) = SeparationFileResult.filesFor(song)
        // 半秒一个音、逐音升半音，每音后留 0.1 秒空白。
        ffmpeg(vocal, "-i", "aevalsrc=0.5*sin(2*PI*220*pow(2\\,floor(t/0.5)/12)*t)*lt(mod(t\\,0.5)\\,0.4):s=44100:d=5")
        // A plain 110 Hz accompaniment of the same five-second length as the vocal.
        ffmpeg(accomp, "-i", "sine=frequency=110:duration=5")
        val silence = ffmpeg(File(dir, "silence.wav"), "-i", "anullsrc=r=44100:cl=mono", "-t", "5")
        // The microphone is made to replay the vocal stem, so the first take matches the reference
        // almost exactly.
        System.setProperty("zenvibex.mic.wav", vocal.path)
        val engine = PlayerEngine()
        val store = PracticeScoreStore()
        val controller = PracticeSessionController(engine, store, MicrophoneInput.open())
        val sentences = mutableStateOf(emptyList<PracticeSentence>())
        // Two lyric lines starting at 0 ms and 2 500 ms give the two sentences checked below.
        val lyric = LyricResult(listOf(LyricLine(0, "第一句"), LyricLine(2500, "第二句")))
        PracticeSentenceLoader(
            mutableStateOf(song), mutableStateOf(false), mutableStateOf(""), engine, mutableStateOf(false),
            mutableStateOf(true), mutableStateOf(""), mutableStateOf(lyric), null, mutableStateOf(null),
            PracticeSentenceOverrideStore(), { engine.duration.value }, KaraokeScoringService(), vocal.path, sentences,
            { StageAudioParams(0f, 1f, 0.8f, 1f, 1f) }, controller,
        ).run(this)
        // Feeds playback position to the controller; it runs until cancelled, and runBlocking
        // would not return while this child is still collecting.
        val sync = launch(Dispatchers.Default) { engine.position.collect { controller.onPosition(it) } }
        withTimeout(20_000) { controller.stage.first { it == PracticeStage.READY } }
        // The last sentence ends at 5 000 ms, the length of the generated audio.
        assertEquals(listOf(0L to 2500L, 2500L to 5000L), sentences.value.map { it.startMs to it.endMs })

        // Selects sentence i without the demo, records, waits for the result stage and returns the
        // total score.
        suspend fun take(i: Int): Float {
            controller.selectSentence(i, demo = false)
            controller.record()
            withTimeout(20_000) { controller.stage.first { it == PracticeStage.RESULT } }
            return controller.lastAttempt.value!!.total
        }
        val sung = take(0)
        assertTrue(sung >= 80f, "mic = vocal stem: $sung")
        // The expected 0 for sentence 1 depends on the next recording reading this silent file.
        System.setProperty("zenvibex.mic.wav", silence)
        assertEquals(0f, take(1))
        controller.exitPractice()
        // Leaving practice must put the vocal gain back to 1.
        assertEquals(1f, engine.vocalGain)
        assertNull(controller.currentSongName)
        sync.cancel()
        engine.release()

        // A fresh store reads from disk, proving the attempts were persisted.
        val saved = PracticeScoreStore().load("歌").attempts
        assertEquals(listOf(0 to sung, 1 to 0f), saved.map { it.sentenceIndex to it.total })
        // Each take file must exceed 44100 × 2 × 2 = 176 400 bytes.
        assertTrue(saved.all { File(it.takePath).length() > 44100 * 2 * 2 }, "takes kept as WAV")
        assertEquals(listOf(sung, 0f), BestScoresPerSentence(store, "歌")())
        // Deleting a song's scores must also remove its take files.
        store.deleteFor("歌")
        assertTrue(store.load("歌").attempts.isEmpty() && saved.none { File(it.takePath).exists() })
    }

    @Test
    fun fullSongUsesTakesScoringSixtyAndExportsBestPerformance() = runBlocking {
        // Silent stereo accompaniment, so any signal in the render comes from takes or the
        // reference.
        val accomp = ffmpeg(File(dir, "acc.wav"), "-i", "anullsrc=r=44100:cl=stereo", "-t", "4")
        val reference = sine(440.0, 0.25f, 4 * 44100)
        // Three one-second sentences cover 0–3 000 ms, leaving the fourth second empty.
        val sentences = listOf(PracticeSentence(0, "一", 0, 1000), PracticeSentence(1, "二", 1000, 2000), PracticeSentence(2, "三", 2000, 3000))
        val store = PracticeScoreStore()
        listOf(0 to 85f, 1 to 40f).forEach { (i, total) ->
            val take = File(dir, "take$i.wav").also { PracticeWav.write(it, sine(880.0, 0.5f, 44100 + 22050), 1) }
            store.append("歌", PracticeAttempt(i, total, total, total, take.path, 500, 0))
        }
        val renderer = PracticeSongRenderer { accomp }
        // With scores 85 and 40, only sentence 0 uses its recording, matching the sixty named in
        // the test title as the cut-off; sentence 2 has no take at all.
        assertEquals(listOf(true, false, false), renderer.planSong("歌", sentences, store, reference)!!.map { it.useRecording })

        val outcome = renderer.render("歌", sentences, store, reference, sanitizePracticeFileName("歌/名"), {})
        // "歌/名" was cleaned to "歌_名", and the render lands under renders in the store's default
        // directory.
        assertEquals(File(PracticeScoreStore.defaultDir(), "renders/歌_名.wav"), outcome.file)
        // One sentence from a take and two from the reference, over the accompaniment's 4 000 ms.
        assertEquals(listOf<Any>(1, 2, 4000L), listOf(outcome.recordingSentences, outcome.fallbackSentences, outcome.durationMs))
        // Even indices keep the left channel of the interleaved stereo render.
        val left = PracticeWav.readMono(outcome.file).filterIndexed { i, _ -> i % 2 == 0 }.toFloatArray()
        assertEquals(4 * 44100, left.size)
        // Samples 4410–39690 are 0.1–0.9 s inside sentence 0; the take's 0.5 sine gives an RMS
        // near 0.354.
        assertTrue(rms(left, 4410, 39690) in 0.33..0.37, "take in sentence 1")
        // Samples 48510–83790 are 1.1–1.9 s inside sentence 1, where the 0.25 reference gives an
        // RMS near 0.177.
        assertTrue(rms(left, 48510, 83790) in 0.16..0.19, "reference under sentence 2")
        // The last second lies after the final sentence, and the accompaniment is silent there.
        assertTrue(rms(left, 3 * 44100, 4 * 44100) < 0.01, "no voice after the last sentence")

        val export = SongExporter().exportSong(SongExporter.ExportRequest("歌", sentences, store.load("歌").attempts, reference, accomp))
        assertEquals(File(dir, ".zenvibex/export/歌_演唱版.wav"), export.getOrThrow().file)
        // More than 4 × 44100 × 4 = 705 600 bytes, four seconds at four bytes per frame.
        assertTrue(export.getOrThrow().file.length() > 4 * 44100 * 4)
    }

    @Test
    fun splitterMergesShortSplitsLongAndOverridesNeedTheSameWordCount() {
        fun w(s: String, a: Long, b: Long) = WordTiming(s, a, b)
        val words = listOf(
            WordLine(0, listOf(w("短", 0, 1500))),
            WordLine(3000, listOf(w("长", 3000, 4000), w("句", 4000, 9000), w("，", 9000, 9100), w("切", 11000, 16000))),
        )
        // No lyric lines, only word timings, and a 20 s song length.
        val split = PracticeSentenceSplitter.split(null, words, 20_000)
        // The 1.5 s first line is joined to the next; the long line is cut at the comma word,
        // whose text and 9 000–9 100 ms span are left out, so "切" after the 2 s gap stands alone.
        assertEquals(listOf(Triple("短 长句", 0L, 9000L), Triple("切", 11000L, 16000L)), split.map { Triple(it.text, it.startMs, it.endMs) })
        // Indices are renumbered from 0 after merging.
        assertEquals(listOf(0, 1), split.map { it.index })
        val lines = LyricResult(listOf(LyricLine(0, "甲"), LyricLine(5000, "乙"), LyricLine(20000, "丙")))
        // Lines at 0, 5 000 and 20 000 ms give 0–5 000, then 5 000–15 000 although the next line
        // starts at 20 000, and the last ends at the 22 000 ms song length.
        assertEquals(listOf(0L to 5000L, 5000L to 15000L, 20000L to 22000L), PracticeSentenceSplitter.split(lines, null, 22_000).map { it.startMs to it.endMs })

        val overrides = PracticeSentenceOverrideStore()
        // The override is stored with the count 5, and it only loads back when the same count is
        // asked for.
        overrides.save("歌", split, 5)
        assertEquals(split, overrides.load("歌", 5))
        assertNull(overrides.load("歌", 6))
        // Outer spaces are trimmed, "/", ":" and the control character each become "_", and the
        // inner space stays.
        assertEquals("a_b_c_ d", sanitizePracticeFileName(" a/b:c\u0001 d "))
        assertEquals("未命名", sanitizePracticeFileName("  "))
        // A 100-character name is cut to 80 characters.
        assertEquals(80, sanitizePracticeFileName("长".repeat(100)).length)
    }
}
