/*
 * Holds a waveform's zoom and scroll as Compose state, so a change to any of the three fields
 * redraws whatever reads it. Conversions between time and pixels go through a track length derived
 * from WaveformPeaks. Every pan, and every zoom that gets past its guards, ends in clamp, which
 * stops the content from being scrolled past either edge. fitToWidth and zoomBy do nothing until
 * widthPx and the peak count are positive.
 */
package com.zenvibex.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.floor

/** 波形上的拖拽：MIXED 切割点可拖、空白处平移；MARKERS_ONLY 只拖切割点；PAN_ONLY 只平移。 */
enum class WaveformInteractionMode { MIXED, MARKERS_ONLY, PAN_ONLY }

/**
 * 波形视口：[scale] 为每个峰值占的像素（0 = 尚未适配宽度），[offsetX] 为内容左移量（≤ 0），
 * [widthPx] 为画布宽度（由 WaveformCanvas 写入）。第 i 个峰值画在 i·scale + offsetX。
 */
@Stable
class WaveformViewportState {
    var scale by mutableFloatStateOf(0f)
    var offsetX by mutableFloatStateOf(0f)
    var widthPx by mutableFloatStateOf(0f)

    /** 视口左缘所在的峰值序号。 */
    fun startPeakIndex(): Int = if (scale > 0f) floor(-offsetX / scale).toInt() else 0

    fun timeToX(ms: Long, peaks: WaveformPeaks): Float {
        val durMs = durationMs(peaks)
        // Converts ms to a fraction of the track, then to pixels. Example: a 200000 ms track with
        // 2000 peaks at scale 0.5 puts 100000 ms at 500 px plus offsetX. A zero duration maps
        // every time to offsetX.
        return if (durMs <= 0) offsetX else ms.toFloat() / durMs * peaks.size * scale + offsetX
    }

    /** 画布 x → 毫秒，限制在 [0, 时长]。 */
    fun xToTime(x: Float, peaks: WaveformPeaks): Long {
        val contentPx = peaks.size * scale
        if (contentPx <= 0f) return 0L
        val durMs = durationMs(peaks)
        // This is the inverse of timeToX; an x outside the content clamps to 0 or to the full
        // duration.
        return ((x - offsetX) / contentPx * durMs).toLong().coerceIn(0L, durMs)
    }

    /** 以视口中心为锚缩放；最小为整曲铺满宽度，最大每峰值 [MAX_SCALE] 像素。 */
    fun zoomBy(factor: Float, peakCount: Int) {
        if (peakCount <= 0 || widthPx <= 0f) return
        if (scale <= 0f) fitToWidth(peakCount)
        val centre = (widthPx / 2 - offsetX) / scale
        // The lower bound is the fit-to-width scale, and maxOf keeps the upper bound from falling
        // below it. Example: 10 peaks on 1000 px fit at 100, so the range becomes 100..100 instead
        // of an inverted 100..40.
        scale = (scale * factor).coerceIn(widthPx / peakCount, maxOf(MAX_SCALE, widthPx / peakCount))
        // Re-anchors the view so that the peak at the canvas centre (centre, counted in peaks)
        // stays there after the scale change.
        offsetX = widthPx / 2 - centre * scale
        clamp(peakCount)
    }

    fun fitToWidth(peakCount: Int) {
        if (peakCount <= 0 || widthPx <= 0f) return
        scale = widthPx / peakCount
        offsetX = 0f
    }

    /** 平移 [dx] 像素（正数向右拖，内容右移）。 */
    fun panBy(dx: Float, peakCount: Int) {
        offsetX += dx
        clamp(peakCount)
    }

    private fun clamp(peakCount: Int) {
        // The offset stays between width − content and 0. Example: 4000 px of content on a 1000 px
        // canvas allows −3000..0, while content narrower than the canvas is pinned to 0.
        offsetX = offsetX.coerceIn(minOf(0f, widthPx - peakCount * scale), 0f)
    }

    /**
     * Example: 441000 samples at 44100 Hz give 10000 ms; a non-positive sample rate gives 0.
     */
    private fun durationMs(peaks: WaveformPeaks): Long =
        if (peaks.sampleRate > 0) peaks.totalSamples * 1000L / peaks.sampleRate else 0L

    private companion object {
        const val MAX_SCALE = 40f
    }
}

@Composable
fun rememberWaveformViewportState(): WaveformViewportState = remember { WaveformViewportState() }
