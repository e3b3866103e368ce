/*
 * Drives album separation, voice conversion, cover jobs and asset downloads end to end on
 * generated audio. A local test server, started once per class, serves assets and logs requests.
 * Each test instance points user.home at a fresh temp directory, so outputs land under its
 * .zenvibex folder. Helpers synthesize songs with ffmpeg. Every coroutine scope a test makes is
 * recorded so tearDown can cancel it; album tests also cancel mid-test to model an interrupted
 * run.
 */
package com.zenvibex.albums

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.zenvibex.audio.platform.AssetDownloadCenter
import com.zenvibex.audio.platform.AssetDownloadCenter.AssetStatus
import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.audio.platform.VoiceEngineKind
import com.zenvibex.audio.platform.VoiceEngineState
import com.zenvibex.audio.platform.createVocalSeparator
import com.zenvibex.audio.platform.createVoiceConverter
import com.zenvibex.audio.svc.DesktopSvcConversionQueue
import com.zenvibex.audio.svc.DesktopVoiceProfileStore
import com.zenvibex.audio.svc.SvcCoverPipeline
import com.zenvibex.audio.svc.SvcJobState
import com.zenvibex.audio.tag.Id3TagReader
import com.zenvibex.core.data.repository.probeAudioDurationMs
import com.zenvibex.desktop.AlbumDefinition
import com.zenvibex.desktop.AlbumJob
import com.zenvibex.desktop.AlbumSeparationManager
import com.zenvibex.desktop.AlbumStore
import com.zenvibex.desktop.AlbumTrack
import com.zenvibex.desktop.JobState
import com.zenvibex.desktop.PreprocessManager
import com.zenvibex.desktop.TrackStatus
import com.zenvibex.desktop.screens.ValueStepper
import com.zenvibex.desktop.screens.formatSemitones
import com.zenvibex.desktop.screens.runVoiceConversion
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvibex.standin.ProductStandIn

/** 歌曲集、嗓音转换与资源下载；资源来自进程内的本地测试服务器。 */
class AlbumsVoiceResourcesTest {
    companion object {
        /**
         * This folder is shared by the server and the download test: source files are read back
         * from its assets folder, and its requests.log is searched for the ranged request.
         */
        private val data = createTempDirectory("assets-standin").toFile()
        private lateinit var server: ProductStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            server = ProductStandIn.start(0, data)
            // The server's base address is exposed for the whole class through this property and
            // cleared again in stopStandIn.
            System.setProperty("zenvibex.server", server.base())
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            server.stop()
            System.clearProperty("zenvibex.server")
        }
    }

    private val home = createTempDirectory("albums").toFile()
    private val zenvibex = File(home, ".zenvibex")
    private val scopes = mutableListOf<CoroutineScope>()

    init {
        // The home is set in init, before any test code reads it. JUnit makes a new instance per
        // test method, so each test gets its own home.
        System.setProperty("user.home", home.absolutePath)
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the rest, and the scope is recorded
     * for tearDown.
     */
    private fun scope() = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }

    @AfterTest
    fun tearDown() = scopes.forEach { it.cancel() }

    private fun synth(name: String, exprs: String, seconds: Int = 3): File {
        val out = File(home, name)
        val p = ProcessBuilder(
            assertNotNull(FFmpegResolver.find()), "-v", "error", "-y", "-f", "lavfi",
            "-i", "aevalsrc=exprs=$exprs:s=44100:d=$seconds", out.path,
        ).redirectErrorStream(true).start()
        // The exit code must be 0, and ffmpeg's merged output becomes the failure message.
        assertEquals(0, p.waitFor(), p.inputStream.bufferedReader().readText())
        return out
    }

    /** 立体声歌：L = 人声 + 伴奏，R = 人声 − 伴奏（人声 220 Hz）。 */
    private fun song(name: String, voice: Double = 0.3): File {
        // A 220 Hz tone gated on for the first 0.6 s of every second; the commas are escaped for
        // the ffmpeg filter syntax.
        val v = "$voice*sin(2*PI*220*t)*lt(mod(t\\,1)\\,0.6)"
        // A 1000 Hz click that decays quickly and restarts every 60/128 s, about 0.47 s.
        val b = "0.3*sin(2*PI*1000*t)*exp(-40*mod(t\\,60/128))"
        // The | splits the channel expressions. The parentheses make the right channel subtract
        // the whole backing term, so L + R leaves twice the voice and L − R twice the backing.
        return synth(name, "$v+$b|$v-($b)")
    }

    private suspend fun installBaseModels() =
        createVoiceConverter(VoiceEngineKind.RVC).installBaseModels(File(zenvibex, "voice-models").path)

    /**
     * Waits at most 180 s for the album to reach DONE or FAILED, then returns that job from the
     * same state map.
     */
    private suspend fun AlbumSeparationManager.awaitEnd(id: String): AlbumJob = withTimeout(180_000) {
        states.first { it[id]?.state == JobState.DONE || it[id]?.state == JobState.FAILED }.getValue(id)
    }

    @Test
    fun albumOfTwoSongsGivesTrackWavsAndTaggedMp3AndAnUnfinishedAlbumResumes() = runBlocking {
        installBaseModels()
        val a = song("第一首.wav").path
        val b = song("第二首.wav").path
        val pm = PreprocessManager(scope(), sepWorkerCount = 1).also { it.start() }
        val manager = AlbumSeparationManager(scope(), pm).also { it.startWorker() }
        manager.enqueueAlbum(AlbumDefinition("a1", "夏夜", listOf(AlbumTrack(a, 2, -3f), AlbumTrack(b))))
        val done = manager.awaitEnd("a1")
        assertEquals(JobState.DONE, done.state, done.error)
        val tracks = File(zenvibex, "albums/a1/tracks")
        // Track files carry a two-digit position prefix followed by the source name.
        assertEquals(listOf("01-第一首.wav", "02-第二首.wav"), tracks.list()!!.sorted())
        val mp3 = File(assertNotNull(done.outputMp3Path))
        assertEquals("夏夜.mp3", mp3.name)
        val tags = Id3TagReader.read(mp3)
        assertEquals(listOf("夏夜", "夏夜", "ZenviBex AI 翻唱"), listOf(tags.title, tags.album, tags.artist))
        // Two 3 s songs give about 6000 ms, with 200 ms of tolerance.
        assertEquals(6000.0, assertNotNull(probeAudioDurationMs(mp3.path)).toDouble(), 200.0)

        // 中断的专辑：新管理器从索引恢复，已有的曲目 WAV 不再转换
        scopes.forEach { it.cancel() }
        val index = File(zenvibex, "albums/a1/index.txt")
        // index.txt is tab-separated; turning its first DONE field into GENERATING makes the album
        // look unfinished to a new manager.
        index.writeText(index.readText().replaceFirst("\tDONE\t", "\tGENERATING\t"))
        // Only the second track WAV and the MP3 are removed, so the resumed run must rebuild those
        // and reuse the first track.
        File(tracks, "02-第二首.wav").delete()
        mp3.delete()
        val firstWav = File(tracks, "01-第一首.wav").lastModified()
        // A fresh manager and a fresh preprocess manager over the same home pick the album up from
        // its index.
        val resumed = AlbumSeparationManager(scope(), PreprocessManager(scope()).also { it.start() })
        resumed.startWorker()
        assertEquals(JobState.DONE, resumed.awaitEnd("a1").state)
        assertTrue(mp3.isFile)
        // An unchanged timestamp shows the first track WAV was not converted again.
        assertEquals(firstWav, File(tracks, "01-第一首.wav").lastModified())
    }

    @Test
    fun instrumentalSongFailsItsTrackInsteadOfWaiting() = runBlocking {
        // voice = 0.0 leaves only the backing term in both channels.
        val song = song("纯音乐.wav", voice = 0.0).path
        val manager = AlbumSeparationManager(scope(), PreprocessManager(scope()).also { it.start() })
        manager.startWorker()
        manager.enqueueAlbum(AlbumDefinition("a2", "纯音乐", listOf(AlbumTrack(song))))
        val job = manager.awaitEnd("a2")
        assertEquals("纯音乐，无人声可转换", job.error)
        assertEquals(TrackStatus.FAILED, job.trackStates[song])
    }

    @Test
    fun albumsEnqueuedWhileTheWorkerUpdatesAnotherAlbumAreAllKept() = runBlocking {
        // 曲目 WAV 都已在：worker 连续刷新这张专辑的曲目状态，同时调用方不断加入新专辑
        val busy = AlbumDefinition("busy", "连续", (1..300).map { AlbumTrack(File(home, "s$it.wav").path) })
        val store = AlbumStore(File(zenvibex, "albums"))
        // Every track WAV exists as an empty file before the worker starts, so the 300-track album
        // needs no conversion, only status updates.
        busy.tracks.indices.forEach { store.trackWavFile(busy, it).apply { parentFile.mkdirs() }.writeText("") }
        val manager = AlbumSeparationManager(scope(), PreprocessManager(scope())).also { it.startWorker() }
        manager.enqueueAlbum(busy)
        // 300 empty albums are added while the worker keeps rewriting the busy album's state, and
        // each one must survive in the state map.
        repeat(300) { manager.enqueueAlbum(AlbumDefinition("q$it", "q$it", emptyList())) }
        manager.awaitEnd("busy")
        val states = manager.states.value
        // Comparing the missing ids with an empty list makes a failure print which ids were lost.
        assertEquals(emptyList(), (0 until 300).map { "q$it" }.filterNot { it in states })
        assertEquals(setOf(TrackStatus.MIXED), states.getValue("busy").trackStates.values.toSet())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun stepperAtZeroCanBeRaisedAndHasNothingToReset() = runComposeUiTest {
        var pitch by mutableIntStateOf(0)
        setContent {
            // enabled is false at pitch 0, yet + still raises it, so the flag gates the reset
            // button 〇 rather than the whole stepper.
            ValueStepper("音高", formatSemitones(pitch), { pitch-- }, { pitch = 0 }, { pitch++ }, enabled = pitch != 0)
        }
        onNodeWithText("〇").assertIsNotEnabled()
        onNodeWithText("+").performClick()
        onNodeWithText("+1").assertExists()
        assertEquals(1, pitch)
    }

    @Test
    fun droppedTransferIsReportedRequeuedAndResumedWithRange() = runBlocking {
        val failures = mutableListOf<Triple<AssetDownloadCenter.ResourceDownloadFailure, List<String>, Int>>()
        AssetDownloadCenter.setFailureListener {
            // Each failure is captured together with the queue order and the attempt count at the
            // moment it is reported.
            failures += Triple(it, AssetDownloadCenter.queueOrderSnapshot(), AssetDownloadCenter.attemptOf(it.id))
        }
        // With failAssets = 1, the test expects a single reported failure followed by a resumed
        // download.
        server.failAssets = 1
        AssetDownloadCenter.refresh()
        val base = { AssetDownloadCenter.items.value.single { it.id == "voice-base" }.status }
        assertEquals(AssetStatus.NotDownloaded, base())
        AssetDownloadCenter.enqueue(listOf("voice-base"))
        withTimeout(60_000) { AssetDownloadCenter.items.first { base() is AssetStatus.Ready } }
        for (name in listOf("voice-base-hubert.bin", "voice-base-pitch.bin")) {
            assertContentEquals(File(data, "assets/$name").readBytes(), File(zenvibex, "voice-models/$name").readBytes())
        }
        // A 206 answer for bytes=1048576- shows the retry asked for the rest of the file from byte
        // 1,048,576 (1 MiB) onward.
        assertTrue("GET /assets/voice-base-hubert.bin 206 bytes=1048576-" in File(data, "requests.log").readText())
        val (failure, queued, attempt) = failures.single()
        // This was the first attempt of three. The queue snapshot still holds voice-base, so it
        // was requeued, and its attempt count returns to 0 after success.
        assertEquals(listOf(1, 3), listOf(failure.attempt, failure.maxAttempts))
        assertEquals(listOf("voice-base"), queued)
        assertEquals(1, attempt)
        assertEquals(0, AssetDownloadCenter.attemptOf("voice-base"))
    }

    @Test
    fun soulXFallsBackToRvcOnceBaseModelsAreInstalled() = runBlocking {
        val converter = createVoiceConverter(VoiceEngineKind.SOULX)
        val input = song("人声.wav").path
        val busy = mutableStateOf(false)
        val output = mutableStateOf<String?>(null)
        val status = mutableStateOf("")
        val convert = suspend {
            runVoiceConversion(converter, input, busy, mutableStateOf(2), output, mutableStateOf(VoiceEngineKind.SOULX), status)
        }
        // With no base models installed, the first run fails and the converter reports
        // NcModelsMissing.
        convert()
        assertEquals("嗓音转换失败: AI 底座模型未下载", status.value)
        assertEquals(VoiceEngineState.NcModelsMissing, converter.engineState.value)
        converter.installBaseModels(File(zenvibex, "voice-models").path)
        assertEquals(VoiceEngineState.Ready, converter.engineState.value)
        convert()
        // The output name records rvc, the engine actually used, even though SOULX was selected.
        assertEquals(File(zenvibex, "voice-output/人声-rvc-q2.wav").path, output.value)
        // The output matches the 3 s input length within 100 ms.
        assertEquals(3000.0, assertNotNull(probeAudioDurationMs(output.value!!)).toDouble(), 100.0)
        assertTrue(status.value.endsWith("原因：SoulX 模型未安装"), status.value)
        assertFalse(busy.value)
    }

    @Test
    fun savedCoverJobResumesOnStart() = runBlocking {
        installBaseModels()
        val profiles = DesktopVoiceProfileStore()
        // A 2 s, 330 Hz sample gives a median pitch within 5 Hz of 330.
        val me = profiles.add("我", listOf(synth("样本.wav", "0.3*sin(2*PI*330*t)", 2).path))
        assertEquals(330f, me.medianF0Hz, 5f)
        val pipeline = SvcCoverPipeline(createVocalSeparator()) { createVoiceConverter(VoiceEngineKind.SOULX) }
        // This queue is never started: it only saves the job, which the second queue must load and
        // run when it starts.
        DesktopSvcConversionQueue(scope(), pipeline, profiles).enqueue(song("原唱.wav").path, me.id)
        val queue = DesktopSvcConversionQueue(scope(), pipeline, profiles).also { it.start() }
        val job = withTimeout(120_000) {
            // singleOrNull stays null until exactly one job exists, so the wait ends only on a
            // single finished job.
            queue.jobs.first { it.singleOrNull()?.state.let { s -> s == SvcJobState.DONE || s == SvcJobState.FAILED } }
        }.single()
        assertEquals(SvcJobState.DONE, job.state, job.error)
        assertEquals(File(zenvibex, "covers/原唱-我.wav").path, job.outputPath)
        // queue.txt is tab-separated, and its fourth field holds the saved job state.
        assertEquals("DONE", File(zenvibex, "covers/queue.txt").readText().split('\t')[3])
    }
}
