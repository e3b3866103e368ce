/*
 * Covers shared helpers: writing and reading ID3 tags on an mp3 made by ffmpeg, scanning media
 * folders with progress phases, and the rules for durations, media kinds and error messages. The
 * temp directory is created per test instance, so the files one test writes do not appear in
 * another test's scan.
 */
package com.zenvibex.foundation

import com.mpatric.mp3agic.Mp3File
import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.audio.tag.Id3TagReader
import com.zenvibex.audio.tag.Id3TagWriter
import com.zenvibex.audio.tag.Id3Tags
import com.zenvibex.core.model.MediaKind
import com.zenvibex.desktop.screens.MediaFiles
import com.zenvibex.desktop.screens.ScanMode
import com.zenvibex.util.FriendlyErrors
import java.io.File
import java.net.ConnectException
import java.net.UnknownHostException
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class FoundationTest {
    private val dir = createTempDirectory("foundation").toFile()

    @Test
    fun id3TagsWrittenAreReadBackAndOtherFilesGiveEmptyTags() {
        // assertNotNull returns the ffmpeg path, or fails with the message if ffmpeg cannot be
        // found.
        val ffmpeg = assertNotNull(FFmpegResolver.find(), "ffmpeg on PATH")
        val mp3 = File(dir, "tone.mp3")
        val proc = ProcessBuilder(ffmpeg, "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", mp3.path)
            .redirectErrorStream(true).start()
        assertEquals(0, proc.waitFor())
        val tags = Id3Tags(title = "标题", artist = "歌手", album = "专辑")
        Id3TagWriter.write(mp3, tags)
        // The reader must return exactly the tags that were written.
        assertEquals(tags, Id3TagReader.read(mp3))
        // 按 ID3v2 规范解码原始帧：编码 02 为无 BOM 的 UTF-16BE，多写的 BOM 会读成 U+FEFF
        val raw = Mp3File(mp3).id3v2Tag.frameSets.getValue("TIT2").frames.single().data
        // The first data byte is the ID3v2 text encoding (0 Latin-1, 1 UTF-16 with BOM, 2
        // UTF-16BE, 3 UTF-8) and indexes this list. The remaining bytes are the text, and trailing
        // NUL terminators are stripped.
        val charset = listOf(Charsets.ISO_8859_1, Charsets.UTF_16, Charsets.UTF_16BE, Charsets.UTF_8)[raw[0].toInt()]
        assertEquals("标题", String(raw, 1, raw.size - 1, charset).trimEnd('\u0000'))
        val wav = File(dir, "x.wav").apply { writeBytes(ByteArray(64)) }
        // 64 zero bytes carry no tag, so reading must give the default empty Id3Tags rather than
        // fail.
        assertEquals(Id3Tags(), Id3TagReader.read(wav))
    }

    @Test
    fun scanListsMediaFilesWithWalkingThenProbingProgress() {
        File(dir, "b.mp3").writeBytes(ByteArray(10))
        File(dir, "a.mp4").writeBytes(ByteArray(10))
        // empty.wav has zero bytes and notes.txt is not media, so neither may be listed. c.flac
        // sits in a subfolder.
        File(dir, "empty.wav").createNewFile()
        File(dir, "notes.txt").writeText("x")
        File(dir, "sub").mkdirs()
        File(dir, "sub/c.flac").writeBytes(ByteArray(10))
        val phases = mutableListOf<ScanMode>()
        // The flat scan returns a.mp4 and b.mp3 in name order. The callback's first argument is
        // the phase, which must start at WALKING and end at PROBING.
        val flat = MediaFiles.scanDirectory(dir) { phase, _, _, _ -> phases += phase }
        assertEquals(listOf("a.mp4", "b.mp3"), flat.map { it.name })
        assertEquals(ScanMode.WALKING, phases.first())
        assertEquals(ScanMode.PROBING, phases.last())
        // The recursive scan adds sub/c.flac and keeps name order.
        assertEquals(listOf("a.mp4", "b.mp3", "c.flac"), MediaFiles.scanDirectoryRecursive(dir).map { it.name })
    }

    @Test
    fun sharedRulesForLabelsKindsAndErrors() {
        // 65 999 ms is 65.999 s, shown as 1:05: the fraction of a second is dropped, not rounded
        // up.
        assertEquals("1:05", MediaFiles.formatDuration(65_999))
        // Extensions match regardless of case, so .MKV counts as video.
        assertEquals(MediaKind.VIDEO, MediaKind.fromPath("/x/song.MKV"))
        assertEquals(MediaKind.AUDIO, MediaKind.fromPath("/x/song.mp3"))
        assertTrue(FriendlyErrors.describe(UnknownHostException("h")).contains("无法解析服务器地址"))
        // The cause chain is inspected too: a RuntimeException wrapping a ConnectException still
        // gets the connection message. Other messages pass through unchanged.
        assertTrue(FriendlyErrors.describe(RuntimeException(ConnectException("refused"))).contains("无法连接服务器"))
        assertEquals("其它错误", FriendlyErrors.describe(IllegalStateException("其它错误")))
    }
}
