/*
 * Renders a stateless lyrics card from a lyric result, optional word-timed lines, a playback
 * position and an optional pitch track, working out the current line from the position on every
 * recomposition. The current line is drawn word by word through KaraokeLineText when a word line
 * with the same start time exists, and otherwise as one bold line. A pitch guide and two fading
 * preview lines follow it. The guide's time window comes from the same word line or from the next
 * line's start, so both helpers must get the same stripped line list and index.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenvibex.audio.lyric.LyricLine
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.lyric.stripDisplayLines
import com.zenvibex.audio.platform.PitchTrack
import com.zenvibex.desktop.screens.components.KaraokeLineText
import com.zenvibex.desktop.screens.components.PitchGuideCanvas

//
// 舞台歌词卡片：当前行 + 两行预览，外加当前行下方的音高提示线。
// 状态（进度、pitchTrack、精细库……）全部由调用方持有并以参数传入——呈现层无状态。
//

private const val DEFAULT_LINE_DURATION_MS = 8000L
/**
 * Alpha applied to onSurfaceVariant for the line right after the current one; FAR_LINE_ALPHA below
 * is lower, so the line two ahead is fainter.
 */
private const val NEXT_LINE_ALPHA = 0.7f
private const val FAR_LINE_ALPHA = 0.45f

/// 舞台歌词卡片：高亮当前行 [currentIndex]，淡显下一行 [currentIndex] + 1 与再下一行 [currentIndex] + 2。
///
/// 当前行由进度（[currentIndexAt]）决定；逐字着色委托 [CurrentLineText] → [KaraokeLineText]，
/// 有精细库时当前行优先用逐字定时渲染。音高提示线 [CurrentLinePitchGuide] 在当前行下方绘制。
/// 卡片占满宽度；[dimmed] 时卡片底色更淡。
@Composable
fun LyricsCard(
    result: LyricResult,
    finer: List<WordLine>?,
    progressMs: Long,
    pitchTrack: PitchTrack? = null,
    dimmed: Boolean = false,
) {
    // 展示用行：剔除不用于显示的行后再找当前行。
    // remember 仅在 result 变化时重算（避免每帧重建列表）；下面的 lines/current 都取自这份已剔除的结果。
    val displayed = remember(result) { result.copy(lines = stripDisplayLines(result.lines)) }
    val lines = displayed.lines
    // The index is taken on the stripped copy, so it refers to displayed.lines; if stripping
    // removed lines, using it with result.lines could land on a different line.
    val currentIndex = displayed.currentIndexAt(progressMs)
    // No range check is done here, because getOrNull below turns out-of-range indices into
    // placeholders; if currentIndex were -1, nextIndex would be 0 and the first line would still
    // be previewed.
    val nextIndex = currentIndex + 1
    val farIndex = currentIndex + 2  // 第三行（更下一行）
    // 有精细库且有当前行时，取起点与当前行相同的逐字定时行。
    val currentWord = if (finer != null && currentIndex in lines.indices) {
        // Lines are matched by exact start-time equality: a word line starting at 12001 ms does
        // not match a lyric line at 12000 ms, so the plain fallback is used; if several share the
        // start, the first one wins.
        finer.firstOrNull { it.startMs == lines[currentIndex].timeMs }
    } else {
        null
    }
    // dimmed 时用半透明的 surfaceVariant 作卡片底色。
    val cardBg = if (dimmed) {
        // At alpha 0.55 the dimmed card lets the background show through instead of switching to a
        // different color role.
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // 第一行（当前）：高亮当前行。
            if (currentIndex in lines.indices) {
                // 当前行文本委托独立 composable（[CurrentLineText]）。
                CurrentLineText(currentWord, lines[currentIndex], progressMs)
                // 音高提示线绘制在当前行下方；无 pitchTrack 时不绘制。
                CurrentLinePitchGuide(pitchTrack, currentWord, lines, currentIndex, progressMs)
            } else {
                // 没有当前行时（如前奏阶段）：提示"即将开始"。
                Text(
                    text = "\u266A 即将开始 \u266A",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // 第二行（下一行）：淡显下一句做提示。最后一行无下一句，保留占位。
            UpcomingLineText(
                text = lines.getOrNull(nextIndex)?.text,
                alpha = NEXT_LINE_ALPHA,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp),
            )
            // 第三行（更下一行）：更淡、体量更小；它是「再下一行」（nextIndex + 1），
            // 不是「现在紧接着的下一行」（nextIndex）。
            UpcomingLineText(
                text = lines.getOrNull(farIndex)?.text,
                alpha = FAR_LINE_ALPHA,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp),
            )
        }
    }
}

/**
 * 当前行歌词文本的渲染：有逐字定时时委托 [KaraokeLineText] 逐字着色，否则整句以 primary 色加粗显示，
 * 最多 3 行，超出省略。
 */
@Composable
private fun CurrentLineText(
    currentWord: WordLine?,
    current: LyricLine,
    progressMs: Long,
) {
    // A word line with no words is treated like a missing one and falls through to the plain Text.
    if (currentWord != null && currentWord.words.isNotEmpty()) {
        KaraokeLineText(
            words = currentWord.words,
            progressMs = progressMs,
            fontSize = 30.sp,
        )
        // Returning here keeps the plain Text below from also being emitted under the karaoke
        // text.
        return
    }
    // The karaoke branch and this style both use 30.sp, so switching between the two paths keeps
    // the current line the same size.
    val style = MaterialTheme.typography.titleLarge.copy(fontSize = 30.sp)
    // 整句用 primary 主色，区分于预览句的 onSurfaceVariant 灰。
    Text(
        text = current.text,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        style = style,
    )
}

/**
 * 预览行歌词文本的渲染：下一行/再下一行等预览行，有文字就按 [alpha] 淡显，
 * 无文字（越末尾/无更远行）填占位保高度。
 */
@Composable
private fun UpcomingLineText(
    text: String?,
    alpha: Float,
    style: androidx.compose.ui.text.TextStyle,
) {
    // Only a missing line gives null; an empty string still takes this branch and gets the faded
    // style.
    if (text != null) {
        // onSurfaceVariant 淡显做提示，最多 2 行；alpha 由调用方分层（下一行稍显、再下一行更淡）。
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = style,
        )
    } else {
        // 无文字时用空格占位，保持行高。
        Text(text = " ", style = style)
    }
}

/**
 * 当前行下方的音高提示线。
 *
 * 无 [pitchTrack] 时不绘制。区间起点为当前行时间；终点优先取逐字定时最后一字的结束时间，
 * 否则取下一行起点，再否则为起点 + [DEFAULT_LINE_DURATION_MS]。
 *
 * 绘制本身委托 [PitchGuideCanvas]。
 */
@Composable
private fun CurrentLinePitchGuide(
    pitchTrack: PitchTrack?,
    currentWord: WordLine?,
    lines: List<LyricLine>,
    currentIndex: Int,
    progressMs: Long,
) {
    // The only caller invokes this when currentIndex is in range, so lines[currentIndex] below
    // does not go out of bounds.
    val track = pitchTrack ?: return
    val lineStart = lines[currentIndex].timeMs
    val cur = currentWord
    val lastWord = cur?.words?.lastOrNull()
    // If a line starts at 12000 ms with no word timing and the next line starts at 15500, the
    // window is 12000..15500. On the last line with no word timing, it is 12000..20000 by way of
    // DEFAULT_LINE_DURATION_MS.
    val lineEnd = if (cur != null && cur.words.isNotEmpty() && lastWord != null) {
        lastWord.endMs
    } else {
        lines.getOrNull(currentIndex + 1)?.timeMs ?: (lineStart + DEFAULT_LINE_DURATION_MS)
    }
    // 上边距把提示线与歌词主文字分开。
    PitchGuideCanvas(
        track = track,
        startMs = lineStart,
        endMs = lineEnd,
        cursorMs = progressMs,
        modifier = Modifier.padding(top = 4.dp),
    )
}
