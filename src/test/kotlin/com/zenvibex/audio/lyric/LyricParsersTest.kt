/*
 * Checks the lyric tools: LRC parsing and current-line lookup, QRC writing and reading back split
 * at pauses, template LRC generation, and punctuation stripping for display.
 */
package com.zenvibex.audio.lyric

import kotlin.test.Test
import kotlin.test.assertEquals

class LyricParsersTest {
    @Test
    fun lrcLinesAreTimeSortedAndCurrentIndexFollowsPosition() {
        // The [ti:] tag and the untimed last line are dropped, and a line with two time tags
        // yields one entry per tag.
        val text = "[ti:歌名]\n[00:05.50]第二句\n[00:01.00][00:10.123]第一句与重复\n无时间的行"
        val result = LrcParser().parse(text)
        assertEquals(listOf(1_000L, 5_500L, 10_123L), result.lines.map { it.timeMs })
        assertEquals("第一句与重复", result.lines[0].text)
        // currentIndexAt gives -1 before the first line; otherwise it gives the last line whose
        // time is at or before the position.
        assertEquals(-1, result.currentIndexAt(999))
        assertEquals(0, result.currentIndexAt(1_000))
        assertEquals(1, result.currentIndexAt(6_000))
        assertEquals(2, result.currentIndexAt(60_000))
    }

    @Test
    fun qrcWrittenWordsReadBackInLinesSplitAtPauses() {
        val words = listOf(
            WordTiming("你", 1_000, 1_300), WordTiming("好", 1_300, 1_700),
            WordTiming("再", 4_000, 4_200), WordTiming("见", 4_200, 4_600),
        )
        val text = QrcWriter.write("测试", words)
        val parser = QrcParser()
        val lines = parser.parseWordLines(text)
        // The 2.3 s gap between 1,700 and 4,000 ms splits the four words into two lines.
        assertEquals(listOf(words.take(2), words.drop(2)), lines.map { it.words })
        val result = parser.parse(text)
        assertEquals(listOf("你好", "再见"), result.lines.map { it.text })
        assertEquals(lines.map { it.startMs }, result.lines.map { it.timeMs })
    }

    @Test
    fun templateAndDisplayStrippingDropBlankContent() {
        assertEquals("", TemplateLrcGenerator().generate("  \n\n"))
        val lines = LrcParser().parse(TemplateLrcGenerator().generate("第一行\n\n第二行")).lines
        assertEquals(listOf("第一行", "第二行"), lines.map { it.text })
        // The comma becomes a space, the exclamation mark is dropped, and a line of only an
        // ellipsis is removed.
        assertEquals(listOf(LyricLine(0, "你好 世界")), stripDisplayLines(listOf(LyricLine(0, "你好，世界！"), LyricLine(5, "……"))))
        assertEquals(listOf("la "), listOf(WordTiming("，", 0, 1), WordTiming("la ", 1, 2)).stripDisplayWords().map { it.word })
    }
}
