/*
 * Draws a full-width melody guide: the composable only sizes a Canvas and passes its arguments and
 * the file's two colors to drawPitchCurve. That function maps each frame of track.frameHz, spaced
 * hopMs apart, to x by its time within startMs..endMs and to y through frequencyToFraction's fixed
 * log scale. It breaks the curve at frames of 0 Hz or less and adds a cursor line only inside the
 * window.
 */
package com.zenvibex.desktop.screens.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.platform.PitchTrack
import kotlin.math.ln

// 40dp の旋律ガイド。log 周波数軸で音程変化を固定色で描く純描画コンポーネント。
private const val guideHeightDp = 40

/** 音程曲線の色。 */
private val pitchColor = Color(0xFF7C6FF0)

/** playhead の縦線の色。 */
private val cursorColor = Color(0xFF302D45)

@Composable
fun PitchGuideCanvas(
    track: PitchTrack,
    startMs: Long,
    endMs: Long,
    cursorMs: Long,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.fillMaxWidth().height(guideHeightDp.dp)) {
        drawPitchCurve(track, startMs, endMs, cursorMs, pitchColor, cursorColor)
    }
}

/**
 * 区間 [[startMs], [endMs]] の voiced フレーム (hopMs 刻み) を log 周波数軸で結ぶ。
 * 無声フレームで polyline を途切れさせ、現在位置が区間内なら縦線を重ねる。
 */
private fun DrawScope.drawPitchCurve(
    track: PitchTrack,
    startMs: Long,
    endMs: Long,
    cursorMs: Long,
    pitchColor: Color,
    cursorColor: Color,
) {
    val span = (endMs - startMs).toFloat()
    // An empty or reversed window draws nothing, which also keeps span, the divisor for every x,
    // above zero.
    if (span <= 0f) return
    // Hops below 1 ms become 1, so the frame-index divisions below cannot divide by zero.
    val hopMs = track.hopMs.coerceAtLeast(1)
    val frames = track.frameHz
    // 区間に重なるフレーム範囲。境界フレームは線の傾きのため 1 つ外側まで広げる。
    val first = (startMs / hopMs).toInt().coerceIn(0, frames.size)
    val last = ((endMs / hopMs).toInt() + 1).coerceAtMost(frames.size)

    val path = Path()
    var drawing = false
    for (i in first until last) {
        val hz = frames[i]
        if (hz <= 0f) {
            drawing = false // 無声ギャップ: polyline を切る
            continue
        }
        val xMs = i.toFloat() * hopMs
        val x = (xMs - startMs) / span * size.width
        // Canvas y grows downward, so the fraction is inverted to put high pitches at the top.
        val y = (1f - frequencyToFraction(hz)) * size.height
        if (drawing) path.lineTo(x, y) else path.moveTo(x, y)
        drawing = true
    }
    drawPath(
        path = path,
        color = pitchColor,
        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
    )

    if (cursorMs in startMs..endMs) {
        val cx = (cursorMs - startMs).toFloat() / span * size.width
        drawLine(
            color = cursorColor,
            start = Offset(cx, 0f),
            end = Offset(cx, size.height),
            strokeWidth = 1.5.dp.toPx(),
        )
    }
}

// 表示レンジは MIDI 48..84 の固定。track ごとに再正規化せず、レンジ外は端へ clamp する。
private const val referenceHz = 440f
private const val midiA4 = 69f
private const val semitonesPerOctave = 12f
private val ln2 = ln(2f)
private const val minMidi = 48f
private const val maxMidi = 84f

/** log 周波数軸上の正規化 Y 値 (0 = 下端 = 低音, 1 = 上端 = 高音)。 */
private fun frequencyToFraction(hz: Float): Float {
    // Example: 440 Hz gives MIDI 69, so the fraction is 21/36, about 0.58, and 880 Hz gives 81,
    // about 0.92, while anything below MIDI 48 clamps to 0; hz must be positive, which the caller
    // ensures by skipping unvoiced frames.
    val midi = midiA4 + semitonesPerOctave * (ln(hz / referenceHz) / ln2)
    return ((midi - minMidi) / (maxMidi - minMidi)).coerceIn(0f, 1f)
}
