/*
 * Converts between timed LRC text and LyricResult. LrcParser strips the leading time tags off each
 * line and emits one LyricLine per tag. TemplateLrcGenerator goes the other way, writing plain
 * lines as LRC with evenly spaced placeholder times.
 */
package com.zenvibex.audio.lyric

/** LRC 解析：支持 [mm:ss]、[mm:ss.xx]、[mm:ss.xxx]，一行可有多个时间标签；元数据标签（[ti:] 等）跳过。 */
class LrcParser {
    fun parse(text: String): LyricResult {
        val lines = mutableListOf<LyricLine>()
        for (raw in text.lineSequence()) {
            var rest = raw.trim()
            val times = mutableListOf<Long>()
            while (true) {
                // matchAt anchors at index 0, so only tags at the very start of the remaining text
                // are consumed, and a tag after the lyric stays in the text. Metadata such as
                // [ti:x] does not match the digit pattern, leaves times empty, and the line is
                // skipped.
                val match = TIME_TAG.matchAt(rest, 0) ?: break
                times += toMillis(match)
                rest = rest.substring(match.range.last + 1)
            }
            if (times.isEmpty()) continue
            val lyric = rest.trim()
            // A line like [00:10][00:40]chorus yields two entries that share the text. Tags with
            // nothing after them still produce a line with empty text.
            times.forEach { lines += LyricLine(it, lyric) }
        }
        // sortedBy is stable, so lines with equal times keep their file order.
        return LyricResult(lines.sortedBy { it.timeMs })
    }

    private fun toMillis(match: MatchResult): Long {
        val (min, sec, frac) = match.destructured
        // No fraction gives an empty group and 0 ms; otherwise digits are scaled by count, so "5",
        // "50" and "500" all mean 500 ms. For example, [01:02.34] gives 60000 + 2000 + 340 = 62340
        // ms.
        val fracMs = when (frac.length) {
            0 -> 0L
            1 -> frac.toLong() * 100
            2 -> frac.toLong() * 10
            else -> frac.take(3).toLong()
        }
        return min.toLong() * 60_000 + sec.toLong() * 1000 + fracMs
    }

    private companion object {
        /**
         * Minutes take one to three digits and seconds one or two, not limited to 59; the optional
         * fraction of up to three digits follows '.' or ':'.
         */
        val TIME_TAG = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    }
}

/** 由纯文本歌词生成模板 LRC：每个非空行一行，按固定间隔排时间；空文本得到 ""。 */
class TemplateLrcGenerator {
    fun generate(text: String): String {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.isEmpty()) return ""
        // Line i starts at i × 4000 ms, so i = 15 gives 60000 ms, written [01:00.00]. With this
        // whole-second interval the centisecond field is always 00.
        return lines.mapIndexed { i, line ->
            val ms = i * LINE_INTERVAL_MS
            "[%02d:%02d.%02d]%s".format(ms / 60_000, ms / 1000 % 60, ms % 1000 / 10, line)
        }.joinToString("\n")
    }

    private companion object {
        const val LINE_INTERVAL_MS = 4_000L
    }
}
