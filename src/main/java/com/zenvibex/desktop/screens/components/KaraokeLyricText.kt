/*
 * Draws a karaoke lyric line as two stacked copies of the same bold text: a dimmed base copy and a
 * highlight copy clipped to the part already sung. The base copy reports its layout into shared
 * state, and the highlight copy reads that layout to find character positions for its clip. Until
 * that first layout arrives, the highlight draws nothing. computeProgress turns the playback time
 * into a fractional character count over the stripped display words, whose joined text is exactly
 * what both copies show.
 */
package com.zenvibex.desktop.screens.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.audio.lyric.stripDisplayWords
import kotlin.math.floor

@Composable
fun KaraokeLineText(
    words: List<WordTiming>,
    progressMs: Long,
    modifier: Modifier = Modifier,
    fontSize: TextUnit? = null,
    highlightColor: Color? = null,
    baseColor: Color? = null,
) {
    // Keyed on words, so stripping reruns only when the word list changes, not on every progress
    // tick.
    val display = remember(words) { words.stripDisplayWords() }
    val lineText = display.joinToString(separator = "") { it.word }
    val highlight = highlightColor ?: MaterialTheme.colorScheme.primary
    val base = baseColor ?: MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
    val baseStyle = MaterialTheme.typography.titleLarge
    val style = if (fontSize != null) baseStyle.copy(fontSize = fontSize) else baseStyle
    // Counted over the same display list that builds lineText, so whole-number progress values
    // line up with character offsets in the text.
    val progress = display.computeProgress(progressMs)
    // Written by the base Text's onTextLayout. Both copies share text, style, weight, maxLines and
    // overflow, so the base layout also gives the highlight copy's geometry.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }

    Box(modifier = modifier) {
        Text(
            text = lineText,
            style = style,
            color = base,
            maxLines = 3,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { layoutResult = it },
        )
        Text(
            text = lineText,
            style = style,
            color = highlight,
            maxLines = 3,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.drawWithContent {
                val layout = layoutResult ?: return@drawWithContent
                val visibleChars = lineText.length
                // With nothing sung yet, the highlight draws nothing and only the base copy is
                // seen.
                if (progress <= 0f || visibleChars == 0) return@drawWithContent
                if (progress >= visibleChars) {
                    drawContent()
                    return@drawWithContent
                }
                // For example, progress 5.4 on a 12-character line gives fullyVisible 5 and
                // partialFraction 0.4.
                val fullyVisible = floor(progress).toInt().coerceIn(0, visibleChars - 1)
                val partialFraction = progress - fullyVisible
                val lineIndex = layout.getLineForOffset(fullyVisible)
                val lineStartX = if (fullyVisible == 0) {
                    0f
                } else {
                    layout.getHorizontalPosition(fullyVisible, usePrimaryDirection = true)
                }
                val lineEndX = layout.getHorizontalPosition(
                    minOf(fullyVisible + 1, visibleChars),
                    usePrimaryDirection = true,
                )
                // Interpolates inside the current character: start 50, end 60 and fraction 0.4
                // give 54. When the end is not right of the start, the clip instead reaches the
                // line's right edge.
                val partialWidth = if (lineEndX > lineStartX) {
                    lineStartX + (lineEndX - lineStartX) * partialFraction
                } else {
                    layout.getLineRight(lineIndex)
                }
                // Lines above the current one are fully highlighted; the current line is clipped at the progress position.
                if (lineIndex > 0) {
                    // Shows every wrapped line above the current one in full, down to the previous
                    // line's bottom.
                    clipRect(
                        left = 0f,
                        top = 0f,
                        right = size.width,
                        bottom = layout.getLineBottom(lineIndex - 1),
                        clipOp = ClipOp.Intersect,
                    ) {
                        this@drawWithContent.drawContent()
                    }
                }
                // With no partial fraction, the clip stops at lineStartX, so only fully sung
                // characters on this line are shown.
                clipRect(
                    left = 0f,
                    top = layout.getLineTop(lineIndex),
                    right = if (partialFraction > 0f) partialWidth else lineStartX,
                    bottom = layout.getLineBottom(lineIndex),
                    clipOp = ClipOp.Intersect,
                ) {
                    this@drawWithContent.drawContent()
                }
            },
        )
    }
}

/** Number of characters sung at [progressMs], including the fraction of the word in progress. */
fun List<WordTiming>.computeProgress(progressMs: Long): Float {
    var progress = 0f
    for (word in this) {
        val wordLength = word.word.length
        // Empty words add nothing and are skipped, so they never end the scan.
        if (wordLength == 0) continue
        // Returns at the first word not yet started, so words after it add nothing.
        if (progressMs < word.startMs) {
            return progress
        }
        if (progressMs >= word.endMs) {
            progress += wordLength.toFloat()
            continue
        }
        // Keeps the divisor at least 1. For example, start 1000, end 1500, time 1200 and length 5,
        // after 3 sung characters, gives 3 + 0.4 × 5 = 5.
        val span = (word.endMs - word.startMs).coerceAtLeast(1L)
        val wordFraction = ((progressMs - word.startMs).toFloat() / span.toFloat())
        return progress + wordFraction * wordLength
    }
    // Reached when every word has ended or been skipped, giving the total character count.
    return progress
}
