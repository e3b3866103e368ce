/*
 * Tests the library engine without any UI: the folder scanner and its saved task list, the
 * preprocessing queue and its on-disk index, tag analysis wired through Koin, deduplicated
 * recognition, BPM detection, and playlist autosave. Test audio is built from ffmpeg expressions,
 * so voice, beat and silence positions are known in advance. user.home points at this instance's
 * temp directory from init onward, so stores resolve their paths there. Every scope made by
 * scope() is recorded and cancelled after each test, and Koin is stopped, so leftover work and
 * bindings do not reach the next test.
 */
package com.zenvibex.library

import androidx.compose.runtime.snapshots.Snapshot
import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.audio.platform.PitchTrackExtractor
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import com.zenvibex.core.data.di.desktopDataKoinModule
import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.core.data.repository.LibraryStore
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.data.repository.SongCleanupService
import com.zenvibex.desktop.AnalyzeTagsAction
import com.zenvibex.desktop.AutoTagBackfillLauncher
import com.zenvibex.desktop.Deduplicator
import com.zenvibex.desktop.LibraryScanner
import com.zenvibex.desktop.PreprocessEntry
import com.zenvibex.desktop.PreprocessManager
import com.zenvibex.desktop.PreprocessRunner
import com.zenvibex.desktop.TagAnalyzer
import com.zenvibex.desktop.TaskState
import com.zenvibex.desktop.TaskStatus
import com.zenvibex.desktop.screens.PlaylistWindowState
import com.zenvibex.desktop.screens.addCustomTagToFile
import com.zenvibex.desktop.screens.removeCustomTagFromFile
import com.zenvibex.desktop.screens.startAutoSave
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.createTempDirectory
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class LibraryEngineTest {
    private val dir = createTempDirectory("library").toFile()
    /**
     * Collected so that tearDown can cancel all background work a test started, even when the test
     * fails midway.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    init {
        System.setProperty("user.home", dir.absolutePath)
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the other coroutines in the same
     * scope.
     */
    private fun scope() = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }

    @AfterTest
    fun tearDown() {
        scopes.forEach { it.cancel() }
        // Runs after every test, including tests that never start Koin.
        stopKoin()
    }

    /** ffmpeg 按表达式（每声道一个，以 | 分隔）合成 WAV。 */
    private fun synth(name: String, exprs: String, seconds: Int): File {
        val out = File(dir, name).also { it.parentFile.mkdirs() }
        val p = ProcessBuilder(
            assertNotNull(FFmpegResolver.find()), "-v", "error", "-y", "-f", "lavfi",
            "-i", "aevalsrc=exprs=$exprs:s=44100:d=$seconds", out.path,
        ).redirectErrorStream(true).start()
        // The output is read before waitFor so that it can be shown as the assertion message when
        // ffmpeg fails.
        val log = p.inputStream.bufferedReader().readText()
        assertEquals(0, p.waitFor(), log)
        return out
    }

    /** 立体声歌：L = 人声 + 伴奏，R = 人声 − 伴奏（人声 220 Hz、每秒唱 0.6 s；伴奏 128 BPM 的敲击）。 */
    private fun song(name: String, voice: Double = 0.3, seconds: Int = 8): File {
        // Commas are escaped for the filter parser. lt(mod(t,1),0.6) lets the voice sound for the
        // first 0.6 s of each second, and the backing decays every 60/128 s, one beat at 128 BPM.
        val v = "$voice*sin(2*PI*220*t)*lt(mod(t\\,1)\\,0.6)"
        val b = "0.3*sin(2*PI*1000*t)*exp(-40*mod(t\\,60/128))"
        // Channels are separated by |. The backing is parenthesised on the right channel so the
        // minus sign applies to all of it.
        return synth(name, "$v+$b|$v-($b)", seconds)
    }

    /**
     * Suspends until entries emits a map that satisfies done and returns that map. It fails after
     * 120 s.
     */
    private suspend fun PreprocessManager.await(done: (Map<String, PreprocessEntry>) -> Boolean) =
        withTimeout(120_000) { entries.first(done) }

    @Test
    fun scannerAddsNewUnremovedFilesToPlaylistAndPreprocessingAndResumesSavedTasks() = runBlocking {
        val music = File(dir, "music")
        val kept = song("music/a.wav", seconds = 1)
        val removed = song("music/b.wav", seconds = 1)
        val nested = song("music/sub/c.wav", seconds = 1)
        File(music, "notes.txt").writeText("x")
        val repo = MusicRepository(LibraryStore(File(dir, "library.tsv")))
        // b.wav is imported and then marked removed, so the scanner must skip it even though the
        // file exists.
        repo.setSongRemoved(assertNotNull(repo.importSong(removed.absolutePath)).id, true)
        val playlist = PlaylistWindowState()
        val pm = PreprocessManager(scope(), zenviBexDir = File(dir, ".zenvibex"))
        val tasks = File(dir, "scan-tasks.txt")

        // The tasks file records pending scans, and it must be empty once a scan finishes.
        val scanner = LibraryScanner(scope(), playlist, pm, tasks, repo)
        // A non-recursive scan leaves out sub/c.wav and notes.txt, so only a.wav is added, counted
        // once.
        scanner.enqueue(music, recursive = false)
        withTimeout(30_000) { while (scanner.isBusy) delay(50) }
        assertEquals(listOf(kept.absolutePath), playlist.playlist.map { it.absolutePath })
        assertEquals(TaskState.PENDING, pm.entries.value[kept.absolutePath]?.state)
        assertEquals(1, scanner.addedCount)
        assertEquals("", tasks.readText())

        // 上次没扫完的任务（递归）在下次启动时恢复并继续
        tasks.writeText("1\t${music.absolutePath}\n0\t${File(dir, "gone").absolutePath}")
        val resumed = LibraryScanner(scope(), playlist, pm, tasks, repo)
        assertEquals(listOf(music.absolutePath), resumed.pendingPaths)
        resumed.scheduleScan()
        withTimeout(30_000) { while (resumed.isBusy) delay(50) }
        // The playlist keeps a.wav from before and gains sub/c.wav. a.wav must not appear twice.
        assertEquals(listOf(kept, nested).map { it.absolutePath }, playlist.playlist.map { it.absolutePath })
        assertTrue(pm.isTracked(nested.absolutePath))
    }

    @Test
    fun preprocessingWritesStemsPitchAndLyricsKeptAcrossRestartAndCancelRetryRedoIt() = runBlocking {
        val home = File(dir, ".zenvibex")
        val sung = song("歌.wav").absolutePath
        val instrumental = song("纯音乐.wav", voice = 0.0).absolutePath
        val cancelled = song("取消.wav", seconds = 1).absolutePath
        // A single separation worker handles songs one at a time. start() must be called before
        // queued work runs.
        val pm = PreprocessManager(scope(), sepWorkerCount = 1).also { it.start() }
        pm.enqueue(sung)
        pm.enqueue(instrumental)
        // 排队中就在任务中心取消的歌不再处理
        pm.enqueue(cancelled, PreprocessManager.Priority.LOW)
        // Cancelled while still queued at low priority, so this song must never be separated.
        pm.cancel(cancelled)
        val done = pm.await {
            it[sung]?.state == TaskState.READY && it[instrumental]?.state == TaskState.SKIPPED_INSTRUMENTAL
        }
        // The extra 2 s gives a wrongly resumed job time to show up before the cancelled song is
        // checked.
        delay(2_000)
        assertEquals(TaskState.UNPROCESSED, pm.entries.value[cancelled]?.state)
        assertNull(SeparationFileResult.findExisting(cancelled))
        assertTrue(done.getValue(sung).lyricsReady && done.getValue(sung).pitchReady)
        assertNotNull(SeparationFileResult.findExisting(sung))
        val qrc = File(home, "lyrics/歌.qrc")
        // The 8 s song has one sung burst per second, so the generated lyrics must hold eight
        // syllables.
        assertEquals(8, Regex("啦\\(").findAll(qrc.readText()).count())
        val pitchFile = PitchTrackExtractor.cacheFileFor("歌", File(home, "pitch"))
        val voiced = assertNotNull(PitchTrackExtractor.load(pitchFile)).frameHz.filter { it > 0f }.sorted()
        // The median of the voiced frames must lie within 3 Hz of the 220 Hz voice.
        assertEquals(220f, voiced[voiced.size / 2], 3f)
        // Stops the first manager before a second instance loads the same index.
        scopes.forEach { it.cancel() }

        // 新实例从索引恢复同样的状态；旧格式的 3 列行不把 lyricsReady 读成错误信息
        val legacy = File(dir, "旧.wav").absolutePath
        // Appended to the index the first manager wrote, so the new instance must read rows of
        // both formats.
        File(home, "preprocess/index.txt").appendText("\n$legacy\tFAILED\ttrue")
        val again = PreprocessManager(scope(), sepWorkerCount = 1).also { it.start() }
        assertEquals(TaskState.READY, again.entries.value[sung]?.state)
        assertEquals(TaskState.SKIPPED_INSTRUMENTAL, again.entries.value[instrumental]?.state)
        // tagsState is set to NONE before comparing, so only the fields from the three-column line
        // are checked.
        assertEquals(PreprocessEntry(legacy, TaskState.FAILED, lyricsReady = true), again.entries.value[legacy]?.copy(tagsState = TaskStatus.NONE))

        // Cancelling a finished song deletes its separation, lyrics and pitch outputs and returns
        // the song to UNPROCESSED.
        assertEquals(2, again.cancel(sung))
        assertNull(SeparationFileResult.findExisting(sung))
        assertTrue(!qrc.exists() && !pitchFile.exists())
        assertEquals(TaskState.UNPROCESSED, again.entries.value[sung]?.state)
        // retry queues the song again. The wait also requires lyricsReady, so every output must be
        // rebuilt.
        again.retry(sung)
        again.await { it[sung]?.state == TaskState.READY && it[sung]?.lyricsReady == true }
        assertTrue(qrc.exists() && pitchFile.exists())
    }

    @Test
    fun tagWorkersAndBackfillTagThroughKoinAndRowTagsPersist() = runBlocking {
        // The extra module supplies the analyzers and the PreprocessRunner that the manager
        // reaches through preprocessRunnerFor.
        startKoin {
            modules(desktopDataKoinModule, module {
                single { PcmLoader() }
                single { BpmAnalyzer() }
                single { EnergyAnalyzer() }
                single { TagAnalyzer(get(), get(), get(), get()) }
                single { AnalyzeTagsAction(getKoin()) }
                single { PreprocessRunner(get()) }
            })
        }
        val koin = GlobalContext.get()
        // A loud 1 kHz click that decays every beat at 128 BPM, over a quieter 110 Hz hum, lasting
        // 12 s.
        val beat = synth("beat.wav", "0.8*sin(2*PI*1000*t)*exp(-8*mod(t\\,60/128))+0.2*sin(2*PI*110*t)", 12).absolutePath
        // 只有开头 1 s 有声：中段全是静音
        val quiet = synth("talk.wav", "0.3*sin(2*PI*220*t)*lt(t\\,1)", 12).absolutePath
        val pm = PreprocessManager(
            scope(),
            preprocessRunnerFor = { request -> koin.get<PreprocessRunner>().run(request) },
            sepWorkerCount = 1,
        ).also { it.start() }
        // beat is queued for tagging directly. quiet is only in the playlist, so the backfill
        // launcher must find it and queue it.
        pm.enqueueTag(beat)
        val playlist = PlaylistWindowState().apply { this.playlist.add(File(quiet)) }
        AutoTagBackfillLauncher(scope(), playlist, pm)()
        pm.await { m -> listOf(beat, quiet).all { m[it]?.tagsState == TaskStatus.DONE } }

        val autoTags = koin.get<AutoTagRepository>()
        val beatTags = assertNotNull(autoTags.getAutoTags(autoTags.songIdForPath(beat)))
        // The beat must be tagged fast and never non-music. The near-silent file must get only the
        // non-music tag.
        assertTrue("快歌" in beatTags && "非音乐" !in beatTags, beatTags.toString())
        assertEquals(listOf("非音乐"), autoTags.getAutoTags(autoTags.songIdForPath(quiet)))

        // Adding two custom tags and removing the first leaves only the second. The auto tags in
        // the same row must survive these edits.
        addCustomTagToFile(File(beat), "聚会")
        addCustomTagToFile(File(beat), "夜跑")
        removeCustomTagFromFile(File(beat), "聚会")
        val reread = LibraryStore().byPath(beat)
        assertEquals(listOf("夜跑"), reread?.song?.customTags)
        assertEquals(beatTags, reread?.autoTags)
        // Cleanup by path must remove the song from the repository.
        koin.get<SongCleanupService>().cleanupByPath(beat)
        assertNull(koin.get<MusicRepository>().getSongByPath(beat))
    }

    @Test
    fun waitersOfAStalledRecognitionTakeItOverOncePastTheirDeadline() = runBlocking<Unit> {
        val stalled = CompletableDeferred<Unit>()
        val started = ConcurrentLinkedQueue<String>()
        fun run(id: String, timeoutMs: Long) = scope().async {
            // Each run records its id when it starts, then blocks on stalled until the test
            // completes it.
            Deduplicator.runDeduplicated("stalled.wav", timeoutMs, shouldSkip = { false }) { started += id; stalled.await() }
        }
        // The holder uses the default timeout, so it does not give up on its own during the test.
        val holder = run("holder", Deduplicator.DEFAULT_TIMEOUT_MS)
        withTimeout(5_000) { while (started.isEmpty()) delay(10) }
        // 两个等待者同时过期：一个接手后同样卡住，另一个也接手，而不是无限等它
        val waiters = listOf(run("b", 300), run("c", 300))
        // Three starts mean both waiters took over after their 300 ms deadline instead of waiting
        // on the stuck run.
        withTimeout(10_000) { while (started.size < 3) delay(20) }
        // Completing stalled releases all three runs, so awaitAll can return.
        stalled.complete(Unit)
        (waiters + holder).awaitAll()
    }

    @Test
    fun bpmReadsFastClicksAtTheirTempoAndASteadyToneAsNoBeat() {
        val rate = 44100
        // 30 s 的噪声敲击：每拍 10 ms 白噪声
        fun clicks(bpm: Int) = FloatArray(rate * 30).also { pcm ->
            val random = Random(bpm)
            // A beat starts every 60·rate/bpm samples, for example every 33 075 samples at 80 BPM.
            // Each beat gets rate/100 = 441 samples of noise in the range ±0.8, cut short at the
            // end of the array.
            generateSequence(0.0) { it + 60.0 * rate / bpm }.takeWhile { it < pcm.size }.forEach { start ->
                for (i in start.toInt() until minOf(pcm.size, start.toInt() + rate / 100)) pcm[i] = random.nextFloat() * 1.6f - 0.8f
            }
        }
        // Each tempo must be found within 2 BPM. Seeding Random with the bpm makes the noise the
        // same on every run.
        for (bpm in listOf(80, 120, 160, 180)) assertEquals(bpm.toFloat(), BpmAnalyzer().analyze(clicks(bpm), rate).bpm, 2f, "$bpm BPM")
        val tone = FloatArray(rate * 30) { (0.5 * sin(2 * PI * 440 * it / rate)).toFloat() }
        // A steady 440 Hz sine has no onsets, so the analyzer must report 0.
        assertEquals(0f, BpmAnalyzer().analyze(tone, rate).bpm)
    }

    @Test
    fun playlistAutoSavesReloadsWithoutMissingFilesAndSyncsIntoPreprocessing() = runBlocking {
        val files = listOf("x.mp3", "y.mp3", "z.mp3").map { File(dir, it).apply { writeText("-") } }
        val state = PlaylistWindowState()
        val saved = File(dir, ".zenvibex/playlist.txt")
        // 存盘开始前已加入的歌（重启恢复的扫描）也要存下
        state.playlist.add(files[0])
        state.startAutoSave(scope())
        // The first save happens soon after autosave starts.
        withTimeout(10_000) { while (!saved.exists()) delay(50) }
        state.playlist.addAll(files.drop(1))
        state.currentIndex = 2
        // Applies pending global snapshot changes now, so the autosave observers see them without
        // waiting for a frame.
        Snapshot.sendApplyNotifications()
        // Four or more lines show that the save now includes the later songs and index, not just
        // the first song.
        withTimeout(10_000) { while (saved.readLines().size < 4) delay(50) }
        // Deleting x.mp3 before reloading checks that missing files are dropped on load.
        files[0].delete()

        val restored = PlaylistWindowState().apply { loadFromDisk() }
        assertEquals(files.drop(1).map { it.absolutePath }, restored.playlist.map { it.absolutePath })
        // The saved index 2 becomes 1 once the missing first entry is dropped, so it still points
        // at z.mp3.
        assertEquals(1, restored.currentIndex)

        // 启动时列表里的歌进入预处理，状态镜像回列表窗口
        PreprocessManager(scope()).syncWith(restored, scope())
        // syncWith works in the background. The wait ends when the mirrored entries cover exactly
        // the playlist's paths.
        withTimeout(10_000) { while (restored.preprocessEntries.keys.toSet() != restored.playlist.map { it.absolutePath }.toSet()) delay(50) }
        // z.mp3 has not been processed yet, so it is mirrored as PENDING.
        assertEquals(TaskState.PENDING, restored.preprocessEntries[files[2].absolutePath]?.state)
    }
}
