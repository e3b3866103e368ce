/*
 * Runs the cutter end to end on an 8 s tone–silence–tone WAV: analysis places one cut in the
 * silence, then export splits the file into MP3 segments and names them. A loopback HTTP server
 * acts as the fingerprint service and matches only the first upload. A daemon thread clicks
 * through the folder chooser that export opens. The server address is passed through the
 * zenvibex.server property and removed afterwards.
 */
package com.zenvibex.cutter

import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import com.zenvibex.audio.platform.CutterAudio
import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import com.zenvibex.desktop.FingerprintPreferences
import com.zenvibex.desktop.screens.CutAnalysisCoroutine
import com.zenvibex.desktop.screens.MediaFormat
import com.zenvibex.desktop.screens.exportSegments
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CutterFlowTest {
    init {
        // Set in init so that code created by the test reads a temporary home.
        System.setProperty("user.home", createTempDirectory("cutter-home").toString())
    }

    private val dir = createTempDirectory("cutter").toFile()

    /** 3 s 正弦、2 s 静音、3 s 正弦的 44.1 kHz 单声道 WAV。 */
    private fun writeToneSilenceTone(file: File) {
        val rate = 44_100
        // Samples 132,300 to 220,499 are zero, giving silence from 3 s to 5 s; the rest is a 440
        // Hz sine at amplitude 12,000.
        val samples = ShortArray(rate * 8) { i ->
            if (i in rate * 3 until rate * 5) 0 else (sin(2 * PI * 440 * i / rate) * 12_000).toInt().toShort()
        }
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { samples.forEach { putShort(it) } }.array()
        // Signed 16-bit little-endian mono; the stream length is given in frames, one per sample.
        val stream = AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(rate.toFloat(), 16, 1, true, false), samples.size.toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
    }

    /** 在导出目录选择框里选定 [folder]。 */
    private fun approveFolderChooser(folder: File) = thread(isDaemon = true) {
        // Searches a component tree depth-first for the first JFileChooser.
        fun find(c: Component): JFileChooser? = c as? JFileChooser ?: (c as? Container)?.components?.firstNotNullOfOrNull(::find)
        while (true) {
            // Polls every 100 ms until a showing window holds a chooser; as a daemon thread it
            // never keeps the JVM alive.
            val chooser = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull(::find)
            if (chooser != null) {
                // Selection and approval run on the Swing event thread.
                SwingUtilities.invokeLater { chooser.selectedFile = folder; chooser.approveSelection() }
                return@thread
            }
            Thread.sleep(100)
        }
    }

    @Test
    fun analysisCutsAtTheSilenceMidpointAndExportNamesSegmentsByFingerprintThenLrc() {
        val song = File(dir, "live.wav").also(::writeToneSilenceTone)
        // The lyric at 0.5 s falls in the first segment, where the fingerprint name wins; the
        // lyric at 6 s names the second segment.
        File(dir, "live.lrc").writeText("[00:00.50]不是这句\n[00:06.00]第二首\n")
        val cutPoints = mutableStateOf<List<CutPoint>>(emptyList())
        val message = mutableStateOf<String?>(null)
        val canUndo = mutableStateOf(true)
        val undo = ArrayDeque<List<CutPoint>>()
        runBlocking {
            CutAnalysisCoroutine(
                song.path, 0L, mutableStateOf(SilenceDetector.Sensitivity.MEDIUM), mutableStateOf(false), mutableStateOf(""),
                mutableStateOf(null), mutableStateOf(null), cutPoints, mutableStateOf(emptyList()), cutPoints, undo,
                ArrayDeque(), canUndo, mutableStateOf(true), message,
            ).runSuspended(this)
        }
        assertNull(message.value)
        val cutMs = cutPoints.value.single().positionMs
        // The silence midpoint is (3,000 + 5,000) / 2 = 4,000 ms, and 100 ms of slack is allowed.
        assertTrue(abs(cutMs - 4_000) <= 100, "cut at $cutMs")
        // The analysed cut list becomes the only undo entry, while canUndo ends false.
        assertEquals(listOf(cutPoints.value), undo.toList())
        assertFalse(canUndo.value)

        // 识曲服务认出第一段；第二段未认出，按歌词命名。
        val uploads = mutableListOf<ByteArray>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/fingerprint/identify") { ex ->
                uploads += ex.requestBody.readAllBytes()
                // Only the first upload is answered as a match.
                val body = if (uploads.size == 1) """{"match":true,"title":"夜曲","artist":"歌手"}""" else """{"match":false}"""
                ex.sendResponseHeaders(200, body.toByteArray().size.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        System.setProperty("zenvibex.server", "http://127.0.0.1:${server.address.port}")
        FingerprintPreferences.setFingerprintEnabled(true)
        val out = createTempDirectory("cutter-out").toFile()
        var status: String? = null
        // finally stops the server and clears the property even when export fails.
        try {
            approveFolderChooser(out)
            runBlocking {
                exportSegments(
                    this, song.path, cutPoints.value, 8_000, MediaFormat.MP3, CutterAudio.isFfmpegAvailable(),
                    setBusy = {}, onProgress = {}, onStatus = { status = it }, onError = { message.value = it },
                )
            }
        } finally {
            server.stop(0)
            System.clearProperty("zenvibex.server")
        }
        // Segments go into a folder named after the source file: the first is named by title -
        // artist, the second by its lyric.
        assertEquals(setOf("夜曲 - 歌手.mp3", "第二首.mp3"), File(out, "live").list()!!.toSet())
        assertTrue(status!!.startsWith("导出成功：2 段 mp3"), status)
        // 上传的是至多 12 秒的 8 kHz 单声道 16-bit WAV。
        assertTrue(uploads.all { String(it, 0, 4) == "RIFF" && it.size < 12 * 8_000 * 2 + 1_024 })
    }
}
