/*
 * Models a waveform load result: either an error message, or peaks together with silence cut
 * points.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks

private sealed interface WaveformLoadState {
    data class Error(val message: String) : WaveformLoadState

    data class Ready(
        val peaks: WaveformPeaks,
        val silencePoints: List<CutPoint>,
    ) : WaveformLoadState
}
