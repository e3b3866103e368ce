/*
 * Reads a cached lyric file and fills two Compose states from the same text: the parsed lyric
 * result and its word-level lines.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.QrcParser
import com.zenvibex.audio.lyric.WordLine
import java.io.File

internal class LyricCacheLoader(
    private val file: File,
    private val lyricResult: MutableState<LyricResult?>,
    private val wordLines: MutableState<List<WordLine>?>,
    private val errorMessage: MutableState<String>,
    private val parser: QrcParser,
) {
    suspend fun runSuspend() {
        try {
            val content = file.readText()
            lyricResult.value = parser.parse(content)
            wordLines.value = parser.parseWordLines(content)
        } catch (e: Exception) {
            errorMessage.value = "歌词缓存读取失败: ${e.message}"
        }
    }
}
