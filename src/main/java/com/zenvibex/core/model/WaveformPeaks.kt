/*
 * Wraps a peak array that is read by index only; WaveformViewportState derives the track length in
 * ms from totalSamples and sampleRate.
 */
package com.zenvibex.core.model

/**
 * 归一化波形峰值（每项 0..1），以及生成它的原始采样数与采样率（用于换算总时长）。
 */
class WaveformPeaks(
    private val peaks: FloatArray,
    val totalSamples: Long,
    val sampleRate: Int,
) {
    val size: Int get() = peaks.size
    val isEmpty: Boolean get() = peaks.isEmpty()

    operator fun get(index: Int): Float = peaks[index]
}
