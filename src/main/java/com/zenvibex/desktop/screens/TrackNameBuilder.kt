/*
 * Produces one file-name-safe, unique name for each range that CutPointEditor.getGapRanges derives
 * from the cut points. For each range it takes the first non-blank result from these sources: the
 * caller's callback, a lyric line from a sibling .lrc file that starts inside the range, the ID3
 * title (with the artist when present), or the base file name plus an index. The names are then
 * sanitized and deduplicated.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.lyric.LrcParser
import com.zenvibex.audio.lyric.LyricLine
import com.zenvibex.audio.tag.Id3TagReader
import com.zenvibex.core.model.CutPoint
import java.io.File

object TrackNameBuilder {
    /** 文件名最大长度 */
    private const val MAX_NAME_LENGTH = 80

    /**
     * 为每个片段生成有意义的名字。
     *
     * 优先级：1) onGetName 回调  2) 片段时间范围内的 LRC 歌词行  3) ID3 标题（及艺术家）  4) 原始文件名 + 序号
     */
    fun buildTrackNames(
        cutPoints: List<CutPoint>,
        totalDurationMs: Long,
        srcPath: String,
        onGetName: ((startMs: Long, endMs: Long) -> String?)? = null
    ): List<String> {
        val gaps = CutPointEditor.getGapRanges(cutPoints, totalDurationMs)
        val lyricLines = readLyricLines(srcPath)
        val tags = Id3TagReader.read(File(srcPath))
        val tagTitle = tags.title
        val tagArtist = tags.artist
        val baseName = File(srcPath).nameWithoutExtension
        // The index gives the fallback name, so the third range becomes base_03. The ID3 title is
        // the same for every range, so repeated titles are left for makeUnique to separate.
        val rawNames = gaps.mapIndexed { index, (startMs, endMs) ->
            onGetName?.invoke(startMs, endMs)?.takeIf { it.isNotBlank() }
                ?: lyricLines?.find { it.timeMs in startMs until endMs }?.text?.takeIf { it.isNotBlank() }
                ?: tagTitle?.let { title -> if (!tagArtist.isNullOrBlank()) "$title - $tagArtist" else title }
                ?: "${baseName}_${(index + 1).toString().padStart(2, '0')}"
        }
        return rawNames.map { sanitizeFileName(it) }.makeUnique()
    }

    private fun readLyricLines(srcPath: String): List<LyricLine>? {
        // Looks for a same-named .lrc file beside the source; a path with no parent yields null.
        val lrcPath = File(srcPath).parent?.let { File(it, "${File(srcPath).nameWithoutExtension}.lrc") } ?: return null
        if (!lrcPath.exists()) return null
        // Parse failures and lyric files with no lines both yield null, so naming falls through to
        // the ID3 tags.
        return runCatching { LrcParser().parse(lrcPath.readText()).lines.takeIf { it.isNotEmpty() } }.getOrNull()
    }

    /**
     * Replaces reserved and control characters, then trims whitespace and trailing dots and caps
     * the length at 80; for example "a/b." becomes "a_b".
     */
    private fun sanitizeFileName(name: String): String =
        name.map { if (it in "\\/:*?\"<>|" || it.code < 32) '_' else it }.joinToString("").trim().trimEnd('.').ifEmpty { "未命名" }.take(MAX_NAME_LENGTH)

    /** 后缀计数（处理名字冲突） */
    private fun List<String>.makeUnique(): List<String> {
        val usage = mutableMapOf<String, Int>()
        return map { name ->
            val count = usage.getOrDefault(name, 0) + 1
            usage[name] = count
            // The second "Song" becomes "Song_2". The base is cut so that the base plus the suffix
            // stays within 80 characters.
            if (count == 1) {
                name
            } else {
                val suffix = "_$count"
                val maxBaseLength = MAX_NAME_LENGTH - suffix.length
                (if (name.length > maxBaseLength) name.take(maxBaseLength) else name) + suffix
            }
        }
    }
}
