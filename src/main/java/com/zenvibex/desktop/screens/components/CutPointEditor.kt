/*
 * Edits the cut-in and cut-out points of one medley segment. A header row shows both times, the
 * segment length, preview buttons and zoom buttons. A waveform canvas in the middle shows only
 * this segment's two markers. Drag results are snapped against the full cut point list and sent by
 * marker id to the matching change callback. The composable keeps no positions of its own, so
 * markers move only after the caller passes back an updated segment. One viewport state is shared
 * by the zoom buttons and the canvas, and a hover state set by the canvas switches the pointer to
 * a hand.
 */
package com.zenvibex.desktop.screens.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.ui.WaveformCanvas
import com.zenvibex.core.ui.WaveformInteractionMode
import com.zenvibex.core.ui.rememberWaveformViewportState
import java.awt.Cursor
import kotlin.math.abs

/** 拖动切点时吸附到已有切点的最大距离（毫秒） */
private const val snapToleranceMs = 200L
/**
 * The two zoom factors are reciprocals (1.25 × 0.8 = 1.0), so one zoom-in followed by one zoom-out
 * returns the viewport to its previous scale.
 */
private const val zoomInFactor = 1.25f
private const val zoomOutFactor = 0.8f

/**
 * 切点编辑器：头栏显示切入/切出时间与段长，中部为可拖动切点的波形，底部为段长示意条。
 */
private val overviewHeight: Dp = 40.dp

@Composable
fun CutPointEditor(
    /** 当前 MedleySegment，用于组装 CutPoint 列表和段长示意条 */
    segment: MedleySegment,
    waveformPeaks: WaveformPeaks,
    /** 完整切点列表 — 用于 snap */
    allCutPoints: List<CutPoint>,
    modifier: Modifier = Modifier,
    onCutInMsChange: (Long) -> Unit = {},
    onCutOutMsChange: (Long) -> Unit = {},
    onPlayCutInRegion: () -> Unit = {},
    onPlayCutOutRegion: () -> Unit = {},
    isCutInRegionPlaying: Boolean = false,
    isCutOutRegionPlaying: Boolean = false,
) {
    // The ids are built from the segment id plus a suffix, so a segment "s1" yields "s1__cutIn"
    // and "s1__cutOut". These let the drag callback below tell which of the two markers moved, and
    // they are recomputed only when the segment id changes.
    val cutInId = remember(segment.id) { "${segment.id}__cutIn" }
    val cutOutId = remember(segment.id) { "${segment.id}__cutOut" }

    // 构建 CutPoint 列表用于叠加层
    val displayedCutPoints = remember(segment.id, segment.cutInPointMs, segment.cutOutPointMs, waveformPeaks) {
        // With no peaks there is no duration to clamp against, so no markers are shown.
        if (waveformPeaks.isEmpty) emptyList() else {
            // Duration is totalSamples * 1000 / sampleRate, with the rate forced to at least 1 to
            // avoid dividing by zero; 441000 samples at 44100 Hz give 10000 ms. A cut-out stored
            // at 12000 would then be drawn at 10000.
            val durationMs = waveformPeaks.totalSamples * 1000L / waveformPeaks.sampleRate.coerceAtLeast(1)
            listOf(
                CutPoint(id = cutInId, positionMs = segment.cutInPointMs.coerceIn(0L, durationMs),
                    isUserAdjusted = true),
                CutPoint(id = cutOutId, positionMs = segment.cutOutPointMs.coerceIn(0L, durationMs),
                    isUserAdjusted = true),
            )
        }
    }

    // The same viewport object is read by WaveformCanvas and changed by the zoom and fit buttons,
    // so both stay on one scale and scroll position.
    val viewport = rememberWaveformViewportState()
    // The cut-in and cut-out colours come from secondary and error, the same roles SegmentOverview
    // uses for its start and end lines, so the labels match the markers.
    val tealColor = MaterialTheme.colorScheme.secondary
    val amberColor = MaterialTheme.colorScheme.error

    // 拖拽光标
    var hoveredCutPoint by remember { mutableStateOf<CutPoint?>(null) }
    // The AWT hand cursor is wrapped once and reused; it is applied to the canvas only while a
    // marker is hovered.
    val handCursor = remember { PointerIcon(Cursor(Cursor.HAND_CURSOR)) }

    Surface(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 1.dp,
    ) {
        // ===== 切点头信息栏 =====
        Column(modifier = Modifier.padding(8.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // 切入点色块标签
                ColorLabel(tealColor, "切入", isCutInRegionPlaying)
                // The time is shown from the raw segment value, not the clamped marker position,
                // so it can differ from the drawn marker when the value lies past the audio end.
                Text(
                    text = formatTime(segment.cutInPointMs),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                )
                // 试听按钮
                IconButton(
                    onClick = onPlayCutInRegion,
                    modifier = Modifier.size(24.dp),
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "试听切入 5 秒",
                        modifier = Modifier.size(16.dp),
                        tint = if (isCutInRegionPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.width(8.dp))

                // 切出点色块标签
                ColorLabel(amberColor, "切出", isCutOutRegionPlaying)
                Text(
                    text = formatTime(segment.cutOutPointMs),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                )
                IconButton(
                    onClick = onPlayCutOutRegion,
                    modifier = Modifier.size(24.dp),
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "试听切出 5 秒",
                        modifier = Modifier.size(16.dp),
                        tint = if (isCutOutRegionPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.width(8.dp))

                // 段长
                Text(
                    text = "段长 ${formatTime(segment.durationMs.coerceAtLeast(0L))}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )

                // The weighted spacer takes the remaining width, pushing the zoom controls to the
                // right edge of the row.
                Spacer(Modifier.weight(1f))

                // 缩放控制按钮
                IconButton(onClick = { viewport.zoomBy(zoomOutFactor, waveformPeaks.size) },
                    modifier = Modifier.size(28.dp)) { Icon(Icons.Default.ZoomOut, null) }
                // Zoom calls pass the peak count so the viewport can bound its range by the number
                // of waveform bars.
                IconButton(onClick = { viewport.zoomBy(zoomInFactor, waveformPeaks.size) },
                    modifier = Modifier.size(28.dp)) { Icon(Icons.Default.ZoomIn, null) }
                // Fit resets the viewport so all peaks span the canvas width.
                IconButton(onClick = { viewport.fitToWidth(waveformPeaks.size) },
                    modifier = Modifier.size(28.dp)) { Icon(Icons.Default.FitScreen, null) }
            }

            Spacer(Modifier.height(4.dp))

            // ===== WaveformCanvas with marker drag =====
            WaveformCanvas(
                // 完整音频波形
                peaks = waveformPeaks,
                cutPoints = displayedCutPoints,  // 只显示本段的两个切点
                currentPositionMs = -1,           // 不显示播放位置
                modifier = Modifier.fillMaxWidth().pointerHoverIcon(if (hoveredCutPoint != null) handCursor else PointerIcon.Default),
                viewport = viewport,
                interactionMode = WaveformInteractionMode.MIXED,
                false,
                onCutPointMove = { cutPointId: String, positionMs: Long ->
                    val snapped = positionMs.snapToCutPoint(allCutPoints)
                    // 更新 segment 的 cutInPointMs 或 cutOutPointMs
                    when (cutPointId) {
                        // The moved position is first snapped. For example, a drag to 10150 ms
                        // with another cut point at 10000 ms reports 10000. The result is routed
                        // by id; an id matching neither marker is ignored.
                        cutInId -> onCutInMsChange(snapped)
                        cutOutId -> onCutOutMsChange(snapped)
                    }
                },
                onMarkerSelect = { },
                onSeek = { /* 切点编辑器内不响应 seek */ },
                onMarkerHover = { hoveredCutPoint = it },
            )

            Spacer(Modifier.height(4.dp))

            // 操作提示
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.DragHandle, null, modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                // This hint text is the only on-screen explanation of the drag, pan and zoom
                // gestures.
                Text(
                    text = "拖动蓝/红切点调整起止（自动吸附静音段） · 空白处拖动平移 · +/− 缩放",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            Spacer(Modifier.height(4.dp))

            // 段长示意条
            SegmentOverview(
                peaks = waveformPeaks,
                cutInMs = segment.cutInPointMs,
                cutOutMs = segment.cutOutPointMs,
                modifier = Modifier.fillMaxWidth().height(overviewHeight),
            )
        }
    }
}

/**
 * 带背景色的圆角标签，用于标识切点类型。
 */
@Composable
private fun ColorLabel(
    color: Color,
    text: String,
    isActive: Boolean = false,
) {
    // Inactive labels get a transparent colour, but the border below is only added when active
    // anyway.
    val borderColor = if (isActive) MaterialTheme.colorScheme.primary else Color.Transparent
    // The order matters: background, then padding, then the optional border, so the border is
    // drawn around the padded text area.
    Box(
        modifier = Modifier
            .background(color, RoundedCornerShape(2.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .then(
                // 激活时加边框高亮
                if (isActive) Modifier.border(2.dp, borderColor, RoundedCornerShape(2.dp)) else Modifier
            ),
    ) {
        // A playing region is marked both by the border and by a heavier font weight.
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (isActive) FontWeight.Black else FontWeight.Bold,
        )
    }
}

/**
 * 段长示意条：整段波形缩略图，并高亮切入点到切出点的区间。
 */
@Composable
private fun SegmentOverview(
    peaks: WaveformPeaks,
    cutInMs: Long,
    cutOutMs: Long,
    modifier: Modifier = Modifier,
) {
    val waveColor = MaterialTheme.colorScheme.onSurfaceVariant
    val segmentFillColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
    val startMarkerColor = MaterialTheme.colorScheme.secondary
    val endMarkerColor = MaterialTheme.colorScheme.error
    // The overview ignores the viewport and always maps the whole audio onto the full width.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val midY = h / 2f

        // 波形条
        clipRect {
            if (!peaks.isEmpty) {
                // Each peak gets an equal slice of the width. With 400 px and 800 peaks a slice is
                // 0.5 px, and the stroke is raised to 1 px so bars stay visible while overlapping.
                val barWidth = w / peaks.size
                for (i in 0 until peaks.size) {
                    val peak = peaks[i]
                    val x = i * barWidth
                    // Bars extend symmetrically from the centre line. With h = 40 px and a peak of
                    // 0.5, the bar reaches 9 px above and below midY.
                    val amp = peak * h * 0.45f
                    drawLine(
                        color = waveColor,
                        start = Offset(x, midY - amp),
                        end = Offset(x, midY + amp),
                        strokeWidth = barWidth.coerceAtLeast(1f),
                    )
                }
            }
        }

        // 段范围填充（切点之间）
        if (!peaks.isEmpty && cutOutMs > cutInMs) {
            // The fill and marker lines are drawn only for a non-empty range, so an inverted or
            // zero-length segment shows the waveform alone.
            val startX = positionToX(cutInMs, peaks, w)
            val endX = positionToX(cutOutMs, peaks, w)
            drawRect(
                color = segmentFillColor,
                topLeft = Offset(startX, 0f),
                size = Size(endX - startX, h),
            )

            // 切入/切出标记线
            drawLine(
                color = startMarkerColor,
                start = Offset(startX, 0f),
                end = Offset(startX, h),
                strokeWidth = cutLineWidth,
            )
            drawLine(
                color = endMarkerColor,
                start = Offset(endX, 0f),
                end = Offset(endX, h),
                strokeWidth = cutLineWidth,
            )
        }
    }
}

/**
 * Among cut points within snapToleranceMs of the value, the closest one wins. If none is that
 * close, or the list is empty, the value is returned unchanged. With points at 9900 and 10100, a
 * value of 10050 snaps to 10100 (50 ms away versus 150 ms).
 */
private fun Long.snapToCutPoint(cutPoints: List<CutPoint>): Long {
    // 取最接近该点的切点位置，若在 snapToleranceMs 内则吸附
    if (cutPoints.isEmpty()) return this
    val allPositions = cutPoints.map { it.positionMs }
    return allPositions
        .filter { pos -> abs(pos - this) <= snapToleranceMs }
        .minByOrNull { pos -> abs(pos - this) } ?: this
}

/**
 * This is the stroke width, in pixels, of the cut-in and cut-out lines in the overview bar.
 */
private const val cutLineWidth: Float = 2.0f

private fun positionToX(positionMs: Long, peaks: WaveformPeaks, canvasWidthPx: Float): Float {
    // Empty peaks or a non-positive rate put every position at the left edge instead of dividing
    // by zero.
    if (peaks.isEmpty || peaks.sampleRate <= 0) return 0f
    val totalMs = peaks.totalSamples * 1000L / peaks.sampleRate
    if (totalMs <= 0) return 0f
    // The value is the fraction of the total duration. With totalMs = 10000 and a width of 400 px,
    // 2500 ms maps to 0.25, which is 100 px. Values outside the audio are clamped to the edges.
    val t = positionMs.toFloat() / totalMs.toFloat()
    return t.coerceIn(0f, 1f) * canvasWidthPx
}

/** 毫秒格式化为 m:ss */
private fun formatTime(ms: Long): String {
    // Negative input is shown as 0:00. Minutes are not wrapped into hours, so 3700000 ms prints as
    // 61:40.
    val totalSeconds = (ms / 1000).coerceAtLeast(0L)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // 125000 ms gives 125 s, which prints as "2:05" because seconds are zero-padded to two digits.
    return String.format("%d:%02d", minutes, seconds)
}
