/*
 * Draws the overlays around a cut editor's waveform: a segment bar with cut markers, clickable cut
 * icons and gap-length labels, a row of time labels that drops overlapping ones, and an AWT
 * scissors cursor. Both composables place items in one of two ways. When peaks exist and the scale
 * is positive, they use the viewport's timeToX. Otherwise they place items in proportion to the
 * available width. The segment bar draws its lines through drawSegmentCuts on a Canvas, and the
 * icon and gap rows are stacked on top of it in the same BoxWithConstraints.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks
import com.zenvibex.core.ui.WaveformViewportState
import java.awt.BasicStroke
import java.awt.Cursor
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.image.BufferedImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegmentOverviewBar(
    cutPoints: List<CutPoint>,
    durationMs: Long,
    peaks: WaveformPeaks,
    viewport: WaveformViewportState,
    modifier: Modifier = Modifier,
    onCutClick: (String) -> Unit = { Unit },
) {
    // A non-positive duration would divide by zero in the proportional mapping, so nothing is
    // composed.
    if (durationMs <= 0) return
    val gapRanges = CutPointEditor.getGapRanges(cutPoints, durationMs)
    val pointerIcon = remember { PointerIcon(Cursor(Cursor.HAND_CURSOR)) }
    val density = LocalDensity.current
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    val cutColor = MaterialTheme.colorScheme.error
    // The viewport mapping needs peaks and a positive scale; without them every position falls
    // back to its fraction of the duration times the width.
    val hasPeaks = !peaks.isEmpty && viewport.scale > 0f

    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(56.dp)
            .clipToBounds(),
    ) {
        val maxW = maxWidth
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            drawSegmentCuts(
                lineColor = lineColor,
                cutPoints = cutPoints,
                useViewport = hasPeaks,
                viewport = viewport,
                peaks = peaks,
                durationMs = durationMs,
                cutColor = cutColor,
            )
        }

        cutPoints.forEach { point ->
            val xPx = if (hasPeaks) {
                viewport.timeToX(point.positionMs, peaks)
            } else {
                // For example, a cut at 30000 ms of 120000 ms in an 800 px wide bar lands at 200
                // px.
                point.positionMs.toFloat() / durationMs * with(density) { maxW.toPx() }
            }
            val x = with(density) { xPx.toDp() }
            // Icons more than one icon width (28dp) past either edge are skipped, while partly
            // visible ones are still composed and clipped.
            if (x < -28.dp) return@forEach
            if (x > maxW + 28.dp) return@forEach
            // Centres the 28dp icon on the cut and clamps it inside the bar, so x = 5dp gives
            // -9dp, which is clamped to 0. coerceAtLeast keeps the upper bound non-negative when
            // the bar is narrower than 28dp, because coerceIn throws when its minimum exceeds its
            // maximum.
            val tooltipX = (x - 14.dp).coerceIn(0.dp, (maxW - 28.dp).coerceAtLeast(0.dp))
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = TooltipLabels.plainTooltipContent(),
                state = rememberTooltipState(),
                modifier = Modifier.offset(x = tooltipX, y = 0.dp),
                focusable = false,
                enableUserInput = false,
            ) {
                Box(
                    Modifier
                        .size(28.dp)
                        .pointerHoverIcon(pointerIcon)
                        .pointerInput(point.id) {
                            detectTapGestures { onCutClick(point.id) }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.ContentCut,
                        contentDescription = "切割点 ${MediaFiles.formatDuration(point.positionMs)}，点击删除",
                        modifier = Modifier.size(20.dp),
                        tint = cutColor,
                    )
                }
            }
        }

        // In viewport mode the gap row spans the whole peak track at the current scale instead of
        // the visible width.
        val canvasWidth = if (hasPeaks) {
            with(density) { (peaks.size * viewport.scale).toDp() }
        } else {
            maxW
        }
        // Shift the gap row so it scrolls together with the visible waveform window
        val canvasOffset = if (hasPeaks) {
            // Shifts the row left by the start peak times the scale and adds back the sub-peak
            // remainder of offsetX. For example, start index 50, scale 4 and offsetX 10 give -200
            // + 2 = -198 px.
            with(density) {
                (-viewport.startPeakIndex() * viewport.scale + viewport.offsetX % viewport.scale).toDp()
            }
        } else {
            0.dp
        }
        Row(
            Modifier
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .width(canvasWidth)
                .offset(x = canvasOffset, y = 0.dp)
                .padding(top = 28.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            gapRanges.forEach { (start, end) ->
                val gapMs = end - start
                // Empty or reversed ranges are skipped, because weight requires a positive value.
                if (gapMs > 0) {
                    // Each gap takes a share of the row's width in proportion to its length in
                    // milliseconds.
                    Box(
                        Modifier.weight(gapMs.toFloat()),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = MediaFiles.formatDuration(gapMs),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun WaveformTimeLabels(
    cutPoints: List<CutPoint>,
    durationMs: Long,
    peaks: WaveformPeaks,
    viewport: WaveformViewportState,
    modifier: Modifier = Modifier,
) {
    if (durationMs <= 0) return
    val density = LocalDensity.current
    val cutColor = MaterialTheme.colorScheme.error
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val labelBg = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
    val hasPeaks = !peaks.isEmpty && viewport.scale > 0f

    // Uses the same two-mode mapping as the segment bar, so labels line up with its cut markers.
    fun labelXPx(ms: Long, maxWidth: Dp): Float =
        if (hasPeaks) {
            viewport.timeToX(ms, peaks)
        } else {
            ms.toFloat() / durationMs * with(density) { maxWidth.toPx() }
        }

    // A fixed 44dp estimate of a label's width, not a measured one, used as the minimum spacing
    // between shown labels.
    fun labelWidthPx(): Float {
        val estimatedBoxWidth = 44.dp
        return with(density) { estimatedBoxWidth.toPx() }
    }

    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .clipToBounds(),
    ) {
        val maxW = maxWidth
        val candidates = buildList {
            // The start label is pinned at 0 px in both modes rather than mapped through timeToX.
            add(TimeLabel(xPx = 0f, text = MediaFiles.formatDuration(0), isCut = false))
            cutPoints.forEach { point ->
                add(
                    TimeLabel(
                        xPx = labelXPx(point.positionMs, maxW),
                        text = MediaFiles.formatDuration(point.positionMs),
                        isCut = true,
                    ),
                )
            }
            // In viewport mode the end label sits at the track's end, scrolled like the cut labels,
            // which can be far past the visible edge.
            val endXPx = if (hasPeaks) {
                viewport.timeToX(durationMs, peaks)
            } else {
                with(density) { maxW.toPx() }
            }
            add(TimeLabel(xPx = endXPx, text = MediaFiles.formatDuration(durationMs), isCut = false))
        }
        val minGapPx = labelWidthPx()
        // Negative infinity guarantees that the leftmost candidate passes the spacing test.
        var lastXPx = Float.NEGATIVE_INFINITY
        // Skip labels that would overlap the previously shown one
        candidates.sortedBy { it.xPx }.forEach { label ->
            if (label.xPx - lastXPx < minGapPx) return@forEach
            // This is updated before the visibility checks, so a label just outside the window
            // still suppresses a close neighbour inside it.
            lastXPx = label.xPx
            val x = with(density) { label.xPx.toDp() }
            if (x < -26.dp) return@forEach
            if (x > maxW + 26.dp) return@forEach
            val labelWidth = 44.dp
            // Centres the label box on its x and clamps it inside the width, the same way as the
            // cut icons.
            val labelX = (x - labelWidth / 2).coerceIn(0.dp, (maxW - labelWidth).coerceAtLeast(0.dp))
            Box(
                Modifier
                    .offset(x = labelX, y = 0.dp)
                    .background(labelBg, RoundedCornerShape(4.dp))
                    .padding(horizontal = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = label.text,
                    color = if (label.isCut) cutColor else labelColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Draws two ring handles and two crossing blades in black with 2.5 px round strokes on a 32x32
 * transparent image, then registers it as a custom cursor named scissors. The hotspot is at
 * (20,16), slightly right of where the blades cross at about (17.4,16).
 */
fun createScissorsCursor(): Cursor {
    val size = 32
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.paint = java.awt.Color.BLACK
    g.stroke = BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    g.drawOval(2, 3, 10, 10)
    g.drawOval(2, 19, 10, 10)
    g.drawLine(11, 10, 28, 26)
    g.drawLine(11, 22, 28, 6)
    // The graphics context is released before the image is handed to the toolkit.
    g.dispose()
    val toolkit = Toolkit.getDefaultToolkit()
    return toolkit.createCustomCursor(image, Point(20, 16), "scissors")
}

private fun DrawScope.drawSegmentCuts(
    lineColor: Color,
    cutPoints: List<CutPoint>,
    useViewport: Boolean,
    viewport: WaveformViewportState,
    peaks: WaveformPeaks,
    durationMs: Long,
    cutColor: Color,
) {
    // A 2 px horizontal track line runs across the vertical centre of the canvas.
    val centerY = size.height / 2f
    drawLine(
        lineColor,
        start = Offset(0f, centerY),
        end = Offset(size.width, centerY),
        strokeWidth = 2f,
    )
    cutPoints.forEach { point ->
        val x = if (useViewport) {
            viewport.timeToX(point.positionMs, peaks)
        } else {
            // In proportional mode size.width matches the box's maxWidth, so these lines line up
            // with the cut icons.
            point.positionMs.toFloat() / durationMs * size.width
        }
        // Markers up to 10 px past either edge are still drawn, and anything further out is
        // skipped. Each marker is a 40 px vertical line centred on the track.
        if (x < -10f || x > size.width + 10f) return@forEach
        drawLine(
            cutColor,
            start = Offset(x, centerY - 20f),
            end = Offset(x, centerY + 20f),
            strokeWidth = 2f,
        )
    }
}
