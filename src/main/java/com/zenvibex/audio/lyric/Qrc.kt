/*
 * Reads and writes QRC word-timed lyrics. QrcParser turns each `[start,duration]` line into a
 * WordLine of WordTimings and can flatten these into plain LyricLines. QrcWriter groups timed
 * words into lines by pause length and word count, then formats them in the same syntax. The
 * writer's optional title line is one the parser skips, and parentheses inside words are made
 * full-width so the parser's word pattern can still split them.
 */
package com.zenvibex.audio.lyric

/**
 * QRC 逐字歌词解析。行格式：`[行起点,行时长]字(起点,时长)字(起点,时长)…`，
 * 元数据行（如 `[ti:标题]`）跳过。
 */
class QrcParser {
    /**
     * Line text is the concatenation of the word texts; line times come from the header start, not
     * from the words.
     */
    fun parse(text: String): LyricResult =
        LyricResult(parseWordLines(text).map { line -> LyricLine(line.startMs, line.words.joinToString("") { it.word }) })

    /**
     * Each trimmed line must begin with [digits,digits]; any other line, metadata included, is
     * dropped. The header's second number (duration) is never read.
     */
    fun parseWordLines(text: String): List<WordLine> =
        text.lineSequence().mapNotNull { raw ->
            val head = LINE_HEAD.matchAt(raw.trim(), 0) ?: return@mapNotNull null
            val start = head.groupValues[1].toLong()
            val body = raw.trim().substring(head.range.last + 1)
            // Each word is the text before a (start,duration) pair, with end = start + duration;
            // for example, 你(1000,300) spans 1000..1300. Text after the last pair is ignored.
            val words = WORD.findAll(body).map { m ->
                val wordStart = m.groupValues[2].toLong()
                WordTiming(m.groupValues[1], wordStart, wordStart + m.groupValues[3].toLong())
            }.toList()
            WordLine(start, words)
        }.sortedBy { it.startMs }.toList()

    private companion object {
        val LINE_HEAD = Regex("""\[(\d+),(\d+)]""")
        // The word text may be empty, and it cannot contain half-width parentheses.
        val WORD = Regex("""([^()]*)\((\d+),(\d+)\)""")
    }
}

/** 把逐字识别结果写成 QRC 文本：字间停顿超过阈值或一行字数过多时换行。 */
object QrcWriter {
    private const val LINE_BREAK_GAP_MS = 600L
    private const val MAX_WORDS_PER_LINE = 20

    fun write(words: List<WordTiming>): String = lines(words).joinToString("\n") { line(it) }

    fun write(title: String, words: List<WordTiming>): String {
        val body = write(words)
        // ']' is removed from the title so it cannot close the tag early.
        return if (title.isBlank()) body else "[ti:${title.replace("]", "")}]\n$body"
    }

    private fun lines(words: List<WordTiming>): List<List<WordTiming>> {
        val result = mutableListOf<MutableList<WordTiming>>()
        for (w in words.sortedBy { it.startMs }) {
            val current = result.lastOrNull()
            // A new line starts when the pause since the previous word's end exceeds 600 ms or the
            // current line already holds 20 words. For example, a previous end of 5000 with a next
            // start of 5700 gives a 700 ms gap and a new line, while a start of 5500 stays on the
            // line; overlapping words give a negative gap and stay.
            if (current == null || w.startMs - current.last().endMs > LINE_BREAK_GAP_MS || current.size >= MAX_WORDS_PER_LINE) {
                result += mutableListOf(w)
            } else {
                current += w
            }
        }
        return result
    }

    private fun line(words: List<WordTiming>): String {
        val start = words.first().startMs
        // Line duration runs from the first word's start to the latest end of any word, which may
        // not be the last word's end.
        val end = words.maxOf { it.endMs }
        // Word durations are clamped to 0 when end precedes start.
        return "[$start,${end - start}]" + words.joinToString("") {
            "${it.word.replace("(", "（").replace(")", "）")}(${it.startMs},${(it.endMs - it.startMs).coerceAtLeast(0)})"
        }
    }
}
