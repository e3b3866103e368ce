/*
 * Turns lyric lines into practice sentences in three passes. It first builds one piece per display
 * line, then cuts pieces longer than 12 s at word gaps, then folds pieces shorter than 2 s forward
 * into the next one. Word timings set the times when present. Otherwise line lyrics are used, and
 * each line ends at the next line's start, capped by the line limit and the song length.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.audio.lyric.stripDisplayLines
import com.zenvibex.audio.lyric.stripDisplayWords

/**
 * 自动分句：每个显示行一句。有逐字歌词时句尾是该行最后一字的结束；只有行歌词时句尾是下一行的开始
 * （至多 10 秒、不超过全曲）。不足 2 秒的句子并入下一句；超过 12 秒的在字间最大空隙处切开。
 */
object PracticeSentenceSplitter {
    private const val MIN_MS = 2_000L
    private const val MAX_MS = 12_000L
    private const val LINE_MAX_MS = 10_000L

    private class Piece(val text: String, val startMs: Long, val endMs: Long, val words: List<WordTiming>)

    fun split(lyric: LyricResult?, words: List<WordLine>?, durationMs: Long): List<PracticeSentence> {
        val pieces = if (!words.isNullOrEmpty()) {
            words.mapNotNull { line ->
                val shown = line.words.stripDisplayWords().ifEmpty { return@mapNotNull null }
                Piece(textOf(shown), line.startMs, shown.last().endMs, shown)
            }
        } else {
            val lines = stripDisplayLines(lyric?.lines.orEmpty())
            lines.mapIndexed { i, l ->
                val next = lines.getOrNull(i + 1)?.timeMs ?: durationMs
                // Example: a line at 5 000 ms followed by one at 20 000 ms in a 200 000 ms song
                // ends at 15 000 ms, the 10 s cap. Pieces left empty or reversed are then dropped.
                Piece(l.text, l.timeMs, minOf(next, l.timeMs + LINE_MAX_MS, durationMs), emptyList())
            }.filter { it.endMs > it.startMs }
        }
        val merged = mutableListOf<Piece>()
        var pending: Piece? = null
        for (p in pieces.flatMap(::splitLong)) {
            // A short piece waits in pending and is joined to the next one. For example, 0–1 500
            // ms joined with 2 000–5 000 ms gives one 0–5 000 ms sentence, gap included, with the
            // texts joined by a space.
            val cur = pending?.let { join(it, p) } ?: p
            pending = if (cur.endMs - cur.startMs < MIN_MS) cur else null.also { merged += cur }
        }
        // 末尾剩下的短句并入上一句。
        pending?.let { if (merged.isEmpty()) merged += it else merged[merged.lastIndex] = join(merged.last(), it) }
        /**
         * Indices are renumbered from 0 after merging, so they need not match lyric line numbers.
         */
        return merged.mapIndexed { i, p -> PracticeSentence(i, p.text, p.startMs, p.endMs) }
    }

    private fun textOf(words: List<WordTiming>) = words.joinToString("") { it.word }.trim()

    private fun join(a: Piece, b: Piece) = Piece("${a.text} ${b.text}", a.startMs, b.endMs, a.words + b.words)

    /** 超长句在相邻两字间最大的空隙处一分为二，直到都不超过 12 秒（或只剩一个字）。 */
    private fun splitLong(p: Piece): List<Piece> {
        if (p.endMs - p.startMs <= MAX_MS || p.words.size < 2) return listOf(p)
        val w = p.words
        // cut is the first word of the right half; when gaps tie, maxBy keeps the earliest one.
        val cut = (1 until w.size).maxBy { w[it].startMs - w[it - 1].endMs }
        val left = w.subList(0, cut)
        val right = w.subList(cut, w.size)
        return splitLong(Piece(textOf(left), p.startMs, left.last().endMs, left)) +
            splitLong(Piece(textOf(right), right.first().startMs, p.endMs, right))
    }
}
