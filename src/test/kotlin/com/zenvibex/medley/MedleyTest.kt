/*
 * Drives the medley editor end to end against a Koin graph started inside a fresh temporary home
 * directory, with audio output set to "stub". Each test synthesises mono WAV files with the ffmpeg
 * binary that FFmpegResolver finds and imports them through MusicRepository. It then works
 * MedleyEditorViewModel through adding, arranging, saving, exporting and previewing, checking its
 * uiState and the files it writes. System properties are set and Koin is started in init before
 * the koin and vm fields are initialised, and tearDown stops Koin so the next test instance can
 * start it again.
 */
package com.zenvibex.medley

import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.data.repository.probeAudioDurationMs
import com.zenvibex.core.model.Song
import com.zenvibex.desktop.di.KoinModules
import com.zenvibex.feature.medley.MedleyEditorViewModel
import com.zenvibex.feature.medley.MedleyListViewModel
import com.zenvibex.feature.medley.preferences.PreferenceSettingsViewModel
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

class MedleyTest {
    /**
     * Each test instance gets its own directory, so songs, saved medleys and preference files
     * never carry over between tests.
     */
    private val home = createTempDirectory("medley").toFile()

    init {
        // user.home is redirected before Koin starts, so the .zenvibex folder the tests later read
        // from is created under the temporary directory.
        System.setProperty("user.home", home.absolutePath)
        System.setProperty("zenvibex.audio.out", "stub")
        KoinModules.start()
    }

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so this must stay
     * below init; placed above it, GlobalContext would not yet hold a started Koin.
     */
    private val koin = GlobalContext.get()
    /**
     * load(null) opens an empty editor, so each test's segments are only the songs it adds itself.
     */
    private val vm = koin.get<MedleyEditorViewModel>().also { it.load(null) }

    @AfterTest
    fun tearDown() {
        // Leaves GlobalContext empty for the next test instance, whose init calls
        // KoinModules.start() again.
        stopKoin()
    }

    /** ffmpeg 按表达式合成单声道 WAV，收入音乐库。 */
    private fun song(name: String, expr: String, seconds: Int): Song = runBlocking {
        // The file is named after the song, and the import uses that name as the segment title
        // checked later ("loud", "low", "b").
        val out = File(home, "$name.wav")
        val p = ProcessBuilder(
            assertNotNull(FFmpegResolver.find()), "-v", "error", "-y", "-f", "lavfi",
            "-i", "aevalsrc=exprs=$expr:s=44100:d=$seconds", out.path,
        ).redirectErrorStream(true).start()
        // A non-zero ffmpeg exit fails the test, with the merged stdout and stderr as the message.
        assertEquals(0, p.waitFor(), p.inputStream.bufferedReader().readText())
        // The imported Song must be non-null, and it is the helper's return value.
        assertNotNull(koin.get<MusicRepository>().importSong(out.path))
    }

    /**
     * A steady 440 Hz sine whose only difference between songs is amplitude, so energy-based
     * ordering follows the amplitudes given.
     */
    private fun tone(name: String, amplitude: Double, seconds: Int = 6) = song(name, "$amplitude*sin(2*PI*440*t)", seconds)

    @Test
    fun koinResolvesEveryTypeAfterStart() {
        // Several registered instances can share one bean definition, hence distinct() before
        // counting.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        assertTrue(definitions.size >= 20)
        // Resolves every definition by its primary type and qualifier, and the definition's text
        // names the one that failed.
        definitions.forEach { assertNotNull(koin.get<Any>(it.primaryType, it.qualifier), it.toString()) }
    }

    @Test
    fun addedSongBecomesItsLoudWindowWithQuietEdges() = runBlocking {
        // 60 秒：15–47 秒响，16.0 与 46.0 秒处各有 0.3 秒静音
        val loud = song(
            "loud", "0.5*sin(2*PI*440*t)*(0.1+0.9*between(t\\,15\\,47))*(1-between(t\\,16\\,16.3))*(1-between(t\\,46\\,46.3))", 60,
        )
        // The second song (id 99) points at a file that does not exist; join() waits for analysis
        // of both to finish.
        vm.addSongs(listOf(loud, Song(99, File(home, "missing.wav").path))).join()
        val state = vm.uiState.value
        // single() proves the missing file produced no segment, only the message checked below.
        val segment = state.segments.single()
        // Amplitude is 0.5 between 15 s and 47 s and 0.05 elsewhere, dropping to zero at 16.0–16.3
        // s and 46.0–46.3 s, so the cut-in is expected in the first silent gap rather than at 15
        // s.
        assertTrue(segment.cutInPointMs in 16_000L..16_300L, "cut-in ${segment.cutInPointMs}")
        assertTrue(segment.cutOutPointMs in 46_000L..46_300L, "cut-out ${segment.cutOutPointMs}")
        assertEquals("loud", segment.title)
        assertTrue(segment.energy > 0.8f)
        assertEquals("无法分析：missing.wav", state.message)

        // 切点编辑的吸附候选含两处静音
        vm.editCut(0)!!.join()
        val candidates = assertNotNull(vm.uiState.value.cutEdit).allCutPoints.map { it.positionMs }
        assertTrue(candidates.any { it in 16_000L..16_300L } && candidates.any { it in 46_000L..46_300L }, "$candidates")
    }

    @Test
    fun preferredArcPersistsAndSteersTheArrangement() = runBlocking {
        // Amplitudes 0.08, 0.3 and 0.03 make the loudness order low < mid < high, although the
        // songs are added as mid, high, low.
        vm.addSongs(listOf(tone("mid", 0.08), tone("high", 0.3), tone("low", 0.03))).join()
        vm.proposeArrangement().join()
        // With no preferred arc stored yet, arrangementArc stays null and the proposal is plain
        // rising order.
        assertNull(vm.uiState.value.arrangementArc)
        assertEquals(listOf("low", "mid", "high"), vm.uiState.value.arrangement!!.map { it.title })

        val settings = koin.get<PreferenceSettingsViewModel>()
        settings.updateNarrativeArc(NarrativeArc.PEAK_MIDDLE)
        // Waits up to five seconds for the settings flow to emit the new arc.
        withTimeout(5_000) { settings.preferences.first { it.preferredNarrativeArc == NarrativeArc.PEAK_MIDDLE } }
        val stored = File(home, ".zenvibex/medley_preferences.preferences_pb")
        // Polls the preferences file every 50 ms until the arc name appears, proving it was
        // written to disk.
        withTimeout(5_000) { while (!stored.isFile || !stored.readText().contains("PEAK_MIDDLE")) delay(50) }

        // 停用的段不参与编排，应用后排在最后
        vm.toggleSegment(0)
        vm.proposeArrangement().join()
        assertEquals(NarrativeArc.PEAK_MIDDLE, vm.uiState.value.arrangementArc)
        assertEquals(listOf("low", "high"), vm.uiState.value.arrangement!!.map { it.title })
        vm.applyArrangement()
        // Applying keeps the arranged enabled segments first and moves the disabled "mid" to the
        // end.
        assertEquals(listOf("low", "high", "mid"), vm.uiState.value.segments.map { it.title })
    }

    @Test
    fun savedMedleyIsListedReopenedRenamedAndDeleted() = runBlocking {
        vm.addSongs(listOf(tone("a", 0.1), tone("b", 0.2))).join()
        // Moves "b" to the front, so the order becomes b, a.
        vm.moveSegment(1, 0)
        vm.updateCutIn(0, 5_800)
        val saved = vm.save()
        val list = koin.get<MedleyListViewModel>()
        list.refresh()
        assertEquals(listOf(saved), list.sequences.value)
        // The requested 5 800 ms cut-in on the six-second "b" comes back as 5 000 ms in the saved
        // copy.
        assertEquals(5_000L, saved.segments[0].cutInPointMs)

        // Loading null first clears the editor, so the order checked next can only come from the
        // stored medley.
        vm.load(null)
        vm.load(saved.id)
        assertEquals(listOf("b", "a"), vm.uiState.value.segments.map { it.title })
        list.rename(saved.id, "新名字")
        assertEquals("新名字", list.sequences.value.single().name)
        list.delete(saved.id)
        assertEquals(emptyList(), list.sequences.value)
        // Deleting the stored medley does not clear what the editor already holds.
        assertEquals(listOf("b", "a"), vm.uiState.value.segments.map { it.title })
    }

    @Test
    fun exportJoinsEnabledSegmentsWithTwoSecondCrossfade() = runBlocking {
        vm.addSongs(listOf(tone("x", 0.2), tone("y", 0.2), tone("z", 0.2))).join()
        // Disables "z", so only x and y are exported.
        vm.toggleSegment(2)
        vm.export().join()
        // The output path is read back from the status message after its prefix.
        val out = File(vm.uiState.value.message!!.removePrefix("已导出："))
        assertEquals(File(home, ".zenvibex/medleys"), out.parentFile)
        // If both six-second tones are used whole, 6 + 6 − 2 s of overlap gives the expected 10
        // 000 ms, within ±150 ms.
        assertEquals(10_000.0, assertNotNull(probeAudioDurationMs(out.path)).toDouble(), 150.0)
    }

    @Test
    fun previewMarksTheRegionPlayingAndStopsAfterFiveSeconds() = runBlocking {
        // Twelve seconds is long enough for a five-second preview from either cut point.
        vm.addSongs(listOf(tone("p", 0.2, seconds = 12))).join()
        val segment = vm.uiState.value.segments.single()
        val started = System.nanoTime()
        vm.preview(segment, isCutIn = true)
        assertEquals(true, vm.previewState.value?.isCutIn)
        // A second preview replaces the first at once, switching the marked region to the cut-out.
        vm.preview(segment, isCutIn = false)
        assertEquals(false, vm.previewState.value?.isCutIn)
        withTimeout(10_000) { vm.previewState.first { it == null } }
        // Elapsed time from the first preview call must be at least 4 900 ms, five seconds less
        // 100 ms of tolerance.
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 4_900)
    }
}
