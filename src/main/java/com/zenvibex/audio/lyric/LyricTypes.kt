/*
 * Plain value types shared by the lyric parsers, writers and display helpers, plus a lookup from
 * playback position to the current line.
 */
package com.zenvibex.audio.lyric

/** 一行歌词：起始时间（毫秒）与文本。 */
data class LyricLine(val timeMs: Long, val text: String)

/** 一个字（或词）的演唱区间。 */
data class WordTiming(val word: String, val startMs: Long, val endMs: Long)

/** 逐字定时的一行；startMs 与同一行 [LyricLine.timeMs] 相同。 */
data class WordLine(val startMs: Long, val words: List<WordTiming>)

/** 解析结果：按时间排序的歌词行。 */
data class LyricResult(val lines: List<LyricLine>) {
    /** 进度 [ms] 时正在唱的行；第一行之前为 -1。 */
    fun currentIndexAt(ms: Long): Int {
        // Linear scan that stops at the first line later than ms, so it relies on lines being
        // sorted; among equal times the last one wins. For example, times 0, 5000 and 9000 with ms
        // 6000 give 1.
        var index = -1
        for (i in lines.indices) {
            if (lines[i].timeMs <= ms) index = i else break
        }
        return index
    }
}
