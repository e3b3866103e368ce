/*
 * Prepares lyric text for display by turning punctuation and symbols into spaces, collapsing runs
 * of whitespace, and dropping entries that end up empty. The per-word and per-line helpers both go
 * through stripDisplayPunctuation.
 */
package com.zenvibex.audio.lyric

/**
 * Character-class intersection: any Unicode punctuation or symbol except the listed apostrophes
 * and # & + @, which stay inside words.
 */
private val DISPLAY_PUNCTUATION = Regex("""[\p{P}\p{S}&&[^'’#&+@]]""")

/** 去掉显示时不要的标点（保留撇号等词内符号），并收拢空白。 */
fun stripDisplayPunctuation(s: String): String =
    s.replace(DISPLAY_PUNCTUATION, " ").replace(Regex("""\s+"""), " ").trim()

/** 逐字行去标点；去完为空的字丢弃，词尾空格（英文词间隔）保留。 */
fun List<WordTiming>.stripDisplayWords(): List<WordTiming> = mapNotNull { w ->
    val text = stripDisplayPunctuation(w.word).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
    // The original word decides whether the trailing space comes back, because stripping trims it.
    // For example, "hello, " becomes "hello  ", then "hello", and is returned as "hello ".
    w.copy(word = if (w.word.last().isWhitespace()) "$text " else text)
}

/** 歌词行去标点；去完为空的行丢弃，时间不变。 */
fun stripDisplayLines(lines: List<LyricLine>): List<LyricLine> =
    lines.mapNotNull { l -> stripDisplayPunctuation(l.text).takeIf { it.isNotEmpty() }?.let { l.copy(text = it) } }
