/*
 * Loads lyrics in a fixed order: an existing LRC file unless forceTemplate is set, then a QRC
 * file, and finally a template built from the current lyric text. The template is cached to
 * lrcFile and parsed from memory. A read or parse error in either file branch is logged and
 * returns null without trying the later sources.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState

import com.zenvibex.audio.lyric.LrcParser
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.QrcParser
import com.zenvibex.audio.lyric.TemplateLrcGenerator
import com.zenvibex.audio.lyric.WordLine

import java.io.File
import java.io.IOException

class LyricLoader(
    private val forceTemplate: Boolean,
    private val lrcFile: File,
    private val lrcParser: LrcParser,
    private val qrcFile: File,
    private val qrcParser: QrcParser,
    private val templateGenerator: TemplateLrcGenerator,
    private val lyricTextState: MutableState<String>,
) {
    /**
     * Only the QRC branch fills this, for word-level timing. The other branches leave it
     * untouched, so a value from an earlier call can remain.
     */
    var wordLines: List<WordLine>? = null
        private set

    suspend fun load(): LyricResult? {
        if (!forceTemplate && lrcFile.exists() && lrcFile.isFile) {
            return try {
                lrcParser.parse(lrcFile.readText())
            } catch (error: Exception) {
                println("DesktopStageScreen 加载 LRC 失败: ${error.message}")
                null
            }
        }

        if (qrcFile.exists() && qrcFile.isFile) {
            return try {
                val raw = qrcFile.readText()
                wordLines = qrcParser.parseWordLines(raw)
                qrcParser.parse(raw)
            } catch (error: Exception) {
                println("DesktopStageScreen 加载 QRC 失败: ${error.message}")
                null
            }
        }

        // No lyric file available: build a template LRC from the lyric text and cache it
        val generated = templateGenerator.generate(lyricTextState.value)
        if (generated.isEmpty()) return null
        // A failed write is only logged. Parsing still uses the in-memory text, so lyrics are
        // returned even when the file cannot be written.
        try {
            lrcFile.writeText(generated)
        } catch (error: IOException) {
            println("DesktopStageScreen 写入模板 LRC 失败: ${error.message}")
        }
        return lrcParser.parse(generated)
    }
}
