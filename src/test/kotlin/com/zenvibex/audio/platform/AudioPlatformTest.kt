/*
 * Exercises the desktop audio layer on tones generated with ffmpeg. It runs PlayerEngine's state
 * machine and events through a dual-track play, a pause, a tempo-2 run, an error and a release. It
 * also covers KbxExporter's WAV export of stems and KaraokeScoringService's decoding rates.
 * Properties are set in init so every engine created later sees the temporary home and the stub
 * output setting.
 */
package com.zenvibex.audio.platform

import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AudioPlatformTest {
    private val dir = createTempDirectory("audio").toFile()

    init {
        System.setProperty("user.home", dir.path)
        System.setProperty("zenvibex.audio.out", "stub")
    }

    private fun tone(name: String, hz: Int, seconds: Double, rate: Int = 44100): String {
        val file = File(dir, name)
        // Uses ffmpeg from PATH and writes stereo at the given sample rate.
        val proc = ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=$hz:duration=$seconds:sample_rate=$rate",
            "-ac", "2", file.path,
        ).redirectErrorStream(true).start()
        assertEquals(0, proc.waitFor())
        return file.path
    }

    private suspend fun PlayerEngine.await(s: PlaybackState) = withTimeout(10_000) { state.first { it == s } }

    @Test
    fun dualTrackPlaysPausesSeeksAtTempoAndEnds() = runBlocking {
        val engine = PlayerEngine()
        val events = mutableListOf<PlaybackEvent>()
        // UNDISPATCHED starts collecting before launch returns, so the events emitted after
        // prepareDualTrack are not missed.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { engine.events.collect { events += it } }

        engine.prepareDualTrack(tone("voc.wav", 440, 1.5), tone("acc.wav", 220, 1.0))
        assertEquals(PlaybackState.PREPARING, engine.state.value)
        engine.await(PlaybackState.READY)
        // Duration follows the longer 1.5 s track, not the 1.0 s one.
        assertTrue(engine.duration.value in 1450..1550, "duration = the longer track")

        engine.play()
        assertEquals(PlaybackState.PLAYING, engine.state.value)
        withTimeout(5_000) { engine.position.first { it >= 200 } }
        engine.pause()
        val held = engine.position.value
        assertEquals(PlaybackState.PAUSED, engine.state.value)
        delay(150)
        // Position stays frozen while paused.
        assertEquals(held, engine.position.value)

        // From 500 ms at double speed the song's position runs up to twice as fast as the clock (a
        // busy machine only slows it; at tempo 1 the paced output keeps it at most 1).
        engine.seekTo(500)
        assertEquals(500, engine.position.value)
        engine.tempoRatio = 2f
        engine.play()
        val from = withTimeout(5_000) { engine.position.first { it > 500 } }
        val t0 = System.nanoTime()
        engine.await(PlaybackState.COMPLETED)
        // Song milliseconds per wall-clock millisecond: 900 ms of song in 450 ms of real time
        // gives 2.0.
        val rate = (engine.position.value - from) * 1e6 / (System.nanoTime() - t0)
        assertTrue(rate in 1.3..2.6, "position per wall-clock ms at tempo 2: $rate")
        assertTrue(engine.position.value >= 1400, "ends at the end: ${engine.position.value}")
        // Lets the collector receive the last events before the list is compared.
        delay(50)
        // Exactly two events arrive, in this order; pause, seek and play add none to the list.
        assertEquals(listOf(PlaybackEvent.MediaReady(engine.duration.value), PlaybackEvent.PlaybackEnded), events.toList())

        engine.prepare(File(dir, "missing.mp3").path)
        engine.await(PlaybackState.ERROR)
        delay(50)
        assertIs<PlaybackEvent.Error>(events.last())
        engine.release()
        assertEquals(PlaybackState.IDLE, engine.state.value)
        collector.cancel()
    }

    @Test
    fun stemsExportAs16Bit44kWavAndAMissingStemIsAnError() {
        val out = File(dir, "out")
        // Exports a 48 kHz vocals stem and a missing accompaniment file; results come back in that
        // order.
        val results = KbxExporter.exportSongToWav(tone("v.wav", 440, 0.3, 48000), File(dir, "none.wav").path, out.path, "歌")
        val ok = assertIs<KbxExporter.ExportResult.Success>(results[0])
        assertEquals(File(out, "歌_vocals.wav"), ok.file)
        val format = AudioSystem.getAudioFileFormat(ok.file).format
        // The 48 kHz input is written at 44.1 kHz and 16 bits.
        assertEquals(44100f, format.sampleRate)
        assertEquals(16, format.sampleSizeInBits)
        assertIs<KbxExporter.ExportResult.Error>(results[1])
    }

    @Test
    fun scoringDecodesMonoAtNativeRateAndReferenceAt44k() = runBlocking {
        val src = tone("r.wav", 440, 0.5, 48000)
        val service = KaraokeScoringService()
        val raw = service.decodeAudio(src)
        assertEquals(48000, raw.sampleRate)
        // 0.5 s at 48 kHz is 24,000 mono samples, allowed ±100; the peak check shows real signal.
        assertTrue(raw.pcm.size in 23900..24100 && raw.pcm.maxOf { it } > 0.05f)
        // The reference is at 44.1 kHz: 0.5 × 44,100 = 22,050 samples, allowed ±100.
        assertTrue(service.loadReferenceMonoPcm(src).size in 21950..22150)
    }
}
