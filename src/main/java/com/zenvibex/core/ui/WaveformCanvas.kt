/*
 * Draws a waveform on a 120 dp high canvas and turns pointer input into viewport changes and
 * callbacks. Peaks, cut points and the playhead are mapped to pixels through the shared
 * WaveformViewportState. The canvas also updates that state: its width on resize, its scale on
 * wheel zoom and its offset on pan. The pointer handlers outlive recompositions, because
 * pointerInput restarts only when viewport changes. They read the latest parameters through
 * rememberUpdatedState, so callers may pass fresh lambdas on every recomposition. A press decides
 * up front whether the gesture belongs to a cut point or to empty space.
 */
package com.zenvibex.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// 切割点左右各 6 px 内算点中。
private const val MARKER_HIT_PX = 6f

/**
 * 可缩放平移的波形：画峰值条、切割点与播放位置（[currentPositionMs] < 0 不画）。
 * 拖动切割点回报 [onCutPointMove]；按下切割点以其 id 回报 [onMarkerSelect]（选中），
 * 点击空白处回报 null 并以该处时间回报 [onSeek]；空白处拖动平移（[scissorsMode] 下不平移）；滚轮缩放。
 * 前七个参数的顺序有调用方按位置传参，不可调换。
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun WaveformCanvas(
    peaks: WaveformPeaks,
    cutPoints: List<CutPoint>,
    currentPositionMs: Long,
    modifier: Modifier = Modifier,
    viewport: WaveformViewportState = rememberWaveformViewportState(),
    interactionMode: WaveformInteractionMode = WaveformInteractionMode.MIXED,
    scissorsMode: Boolean = false,
    onCutPointMove: (String, Long) -> Unit = { _, _ -> },
    onMarkerSelect: (String?) -> Unit = {},
    onSeek: (Long) -> Unit = {},
    onMarkerHover: (CutPoint?) -> Unit = {},
) {
    // Colours are taken from whichever Material 3 colour scheme encloses the canvas.
    val background = MaterialTheme.colorScheme.surfaceVariant
    val waveColor = MaterialTheme.colorScheme.primary
    val markerColor = MaterialTheme.colorScheme.error
    val playheadColor = MaterialTheme.colorScheme.tertiary
    // 手势协程跨重组常驻，经这些 State 读到最新的参数。
    val currentPeaks by rememberUpdatedState(peaks)
    val points by rememberUpdatedState(cutPoints)
    val mode by rememberUpdatedState(interactionMode)
    val scissors by rememberUpdatedState(scissorsMode)
    val move by rememberUpdatedState(onCutPointMove)
    val select by rememberUpdatedState(onMarkerSelect)
    val seek by rememberUpdatedState(onSeek)
    val hover by rememberUpdatedState(onMarkerHover)
    // Id of the cut point under the mouse; it drives the thicker hover drawing and lets Move
    // events report only changes.
    var hoveredId by remember { mutableStateOf<String?>(null) }

    // 换了波形就重新铺满；宽度未知时由 onSizeChanged 补上。
    LaunchedEffect(peaks) {
        // Zeroing the scale first makes the onSizeChanged check (scale × peak count < width) refit
        // later, even when fitToWidth returns early here because the width is still 0.
        viewport.scale = 0f
        viewport.fitToWidth(peaks.size)
    }

    // Returns the nearest cut point within MARKER_HIT_PX of x, or null. Example: with markers at
    // 100 and 104 and x = 103, the marker at 104 wins (distance 1 against 3).
    fun markerAt(x: Float): CutPoint? = points
        .map { it to abs(viewport.timeToX(it.positionMs, currentPeaks) - x) }
        .filter { it.second <= MARKER_HIT_PX }
        .minByOrNull { it.second }?.first

    Canvas(
        modifier
            .fillMaxWidth()
            .height(120.dp)
            .onSizeChanged {
                viewport.widthPx = it.width.toFloat()
                // Refits only when the content no longer fills the new width, so a zoomed view
                // survives resizing as long as it still covers the canvas.
                if (viewport.scale * currentPeaks.size < viewport.widthPx) viewport.fitToWidth(currentPeaks.size)
            }
            .onPointerEvent(PointerEventType.Move) { event ->
                val marker = markerAt(event.changes.first().position.x)
                // Hover is reported only when the id under the mouse changes, not on every move.
                if (marker?.id != hoveredId) {
                    hoveredId = marker?.id
                    hover(marker)
                }
            }
            .onPointerEvent(PointerEventType.Exit) {
                if (hoveredId != null) {
                    hoveredId = null
                    hover(null)
                }
            }
            .onPointerEvent(PointerEventType.Scroll) { event ->
                val dy = event.changes.first().scrollDelta.y
                if (dy != 0f) {
                    // Wheel up (negative dy) zooms in by 1.25 and wheel down zooms out by 0.8,
                    // anchored at the canvas centre. The changes are consumed so parents do not
                    // also handle the scroll.
                    viewport.zoomBy(if (dy < 0) 1.25f else 0.8f, currentPeaks.size)
                    event.changes.forEach { it.consume() }
                }
            }
            .pointerInput(viewport) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // In PAN_ONLY no press counts as a hit, so a tap on a marker falls through to
                    // the seek below.
                    val hit = if (mode != WaveformInteractionMode.PAN_ONLY) markerAt(down.position.x) else null
                    // Selection happens on press, before it is known whether the gesture becomes a
                    // drag.
                    if (hit != null) select(hit.id)
                    var dragging = false
                    while (true) {
                        // Only the pointer that started the gesture is followed; the loop ends
                        // when that pointer lifts or is no longer reported.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // Below touch slop the gesture is still a tap, so small jitter neither
                        // moves a marker nor pans.
                        if (!dragging && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                            dragging = true
                        }
                        if (!dragging) continue
                        when {
                            // The marker follows the absolute pointer x converted to ms, so it
                            // stays under the pointer instead of accumulating deltas.
                            hit != null -> move(hit.id, viewport.xToTime(change.position.x, currentPeaks))
                            // Drags on empty space pan by the per-event delta; in scissors mode or
                            // MARKERS_ONLY they do nothing.
                            !scissors && mode != WaveformInteractionMode.MARKERS_ONLY ->
                                viewport.panBy(change.position.x - change.previousPosition.x, currentPeaks.size)
                        }
                        change.consume()
                    }
                    // Only a tap on empty space clears the selection and seeks to the tapped time;
                    // a tap on a marker just selects it.
                    if (!dragging && hit == null) {
                        select(null)
                        seek(viewport.xToTime(down.position.x, currentPeaks))
                    }
                }
            },
    ) {
        val h = size.height
        val mid = h / 2
        drawRect(background)
        val scale = viewport.scale
        val offset = viewport.offsetX
        // Until the viewport has a nonzero scale, only the background is drawn.
        if (!peaks.isEmpty && scale > 0f) {
            // 每个像素列画它覆盖的峰值中的最大者，缩得再小也只画一屏宽的线。
            for (px in 0 until size.width.toInt()) {
                // The column spans peaks from floor((px − offset)/scale) up to where the next
                // column starts. Example: scale 0.5, offset 0 and px 10 cover peaks 20 and 21.
                val first = floor((px - offset) / scale).toInt()
                if (first >= peaks.size) break
                // At least one peak per column, so when zoomed in (scale 4, px 10 gives first = 2)
                // every column still shows a peak.
                val last = max(first + 1, floor((px + 1 - offset) / scale).toInt())
                var peak = 0f
                for (i in max(first, 0) until min(last, peaks.size)) peak = max(peak, peaks[i])
                // 0.45 of the height on each side leaves a 10% margin, and the 0.5 px floor keeps
                // silent stretches visible as a thin line.
                val amp = max(peak * h * 0.45f, 0.5f)
                drawLine(waveColor, Offset(px + 0.5f, mid - amp), Offset(px + 0.5f, mid + amp), strokeWidth = 1f)
            }
        }
        cutPoints.forEach { point ->
            val x = viewport.timeToX(point.positionMs, peaks)
            // Markers more than 10 px outside the canvas are skipped; the margin leaves room for
            // the marker head (radius up to 7) of a point just past an edge.
            if (x < -10f || x > size.width + 10f) return@forEach
            val hovered = point.id == hoveredId
            drawLine(markerColor, Offset(x, 0f), Offset(x, h), strokeWidth = if (hovered) 3f else 2f)
            drawCircle(markerColor, radius = if (hovered) 7f else 5f, center = Offset(x, 6f))
        }
        // A negative position hides the playhead.
        if (currentPositionMs >= 0) {
            val x = viewport.timeToX(currentPositionMs, peaks)
            drawLine(playheadColor, Offset(x, 0f), Offset(x, h), strokeWidth = 2f)
        }
    }
}
