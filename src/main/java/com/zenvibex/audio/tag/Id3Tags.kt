/*
 * Reads and writes the title, artist and album of MP3 files through mp3agic. Reading takes ID3v2
 * values over ID3v1 field by field and treats blank text as absent. Writing updates or creates an
 * ID3v2.4 tag and re-encodes some text frames. It then saves to a hidden temporary file beside the
 * original and moves that file over the original.
 */
package com.zenvibex.audio.tag

import com.mpatric.mp3agic.AbstractID3v2Tag
import com.mpatric.mp3agic.EncodedText
import com.mpatric.mp3agic.ID3v24Tag
import com.mpatric.mp3agic.Mp3File
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** 歌曲的 ID3 标签（只用到标题、艺人、专辑）。 */
data class Id3Tags(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
)

/** 读取 MP3 的 ID3 标签；非 MP3 或读取失败时返回空标签，从不抛出。 */
object Id3TagReader {
    fun read(file: File): Id3Tags = runCatching {
        val mp3 = Mp3File(file)
        val v2 = if (mp3.hasId3v2Tag()) mp3.id3v2Tag else null
        val v1 = if (mp3.hasId3v1Tag()) mp3.id3v1Tag else null
        Id3Tags(
            title = (v2?.title ?: v1?.title)?.takeIf { it.isNotBlank() },
            artist = (v2?.artist ?: v1?.artist)?.takeIf { it.isNotBlank() },
            album = (v2?.album ?: v1?.album)?.takeIf { it.isNotBlank() },
        )
    }.getOrDefault(Id3Tags())
}

/** 写入 MP3 的 ID3v2 标签；失败时抛出。mp3agic 只能另存，故先写同目录临时文件再替换原文件。 */
object Id3TagWriter {
    fun write(file: File, tags: Id3Tags) {
        val mp3 = Mp3File(file)
        val tag = if (mp3.hasId3v2Tag()) mp3.id3v2Tag else ID3v24Tag()
        tag.title = tags.title
        tag.artist = tags.artist
        tag.album = tags.album
        // mp3agic 给非 Latin-1 文本选编码 02（UTF-16BE，规范不带 BOM）却仍写入 BOM FE FF，别的播放器会读出 U+FEFF；
        // 这些帧改写成编码 01（带 BOM 的 UTF-16），ID3v2.3 与 2.4 都认。
        mapOf(AbstractID3v2Tag.ID_TITLE to tags.title, AbstractID3v2Tag.ID_ARTIST to tags.artist, AbstractID3v2Tag.ID_ALBUM to tags.album)
            .filterValues { !it.isNullOrEmpty() && EncodedText(it).textEncoding == EncodedText.TEXT_ENCODING_UTF_16BE }
            .forEach { (id, text) ->
                val data = byteArrayOf(EncodedText.TEXT_ENCODING_UTF_16) + EncodedText(EncodedText.TEXT_ENCODING_UTF_16, text).toBytes(true)
                // Ids with no existing frame set in the tag are left untouched.
                tag.frameSets[id]?.frames?.forEach { it.data = data }
            }
        mp3.id3v2Tag = tag
        // The temporary file sits in the same directory, so the move stays on one file system.
        val temp = File(file.parentFile, ".${file.name}.tagtmp")
        try {
            mp3.save(temp.absolutePath)
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // The finally block removes the temporary file when save or move fails; after a
            // successful move it no longer exists.
            temp.delete()
        }
    }
}
