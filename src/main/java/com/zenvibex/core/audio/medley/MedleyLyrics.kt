package com.zenvibex.core.audio.medley

import com.zenvibex.audio.lyric.LrcParser
import com.zenvibex.audio.lyric.QrcParser
import java.io.File

/** 一首歌的歌词文本：先找 ~/.zenvibex/lyrics/<文件名>.qrc，再找同目录同名的 .lrc；都没有时为 null。 */
class LyricRepository {
    fun lyricsFor(path: String): String? {
        val name = File(path).nameWithoutExtension
        val qrc = File(System.getProperty("user.home"), ".zenvibex/lyrics/$name.qrc")
        val lrc = File(File(path).parentFile, "$name.lrc")
        return listOf(qrc, lrc).firstOrNull { it.isFile }?.readText()
    }
}

/** 歌词各行的起始时间（毫秒），作切点吸附的候选；QRC 与 LRC 都认。 */
class LyricTimestampParser {
    fun lineStarts(text: String): List<Long> =
        QrcParser().parse(text).lines.ifEmpty { LrcParser().parse(text).lines }.map { it.timeMs }
}
