package com.zenvibex.core.audio.analysis

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.sqrt
import org.jtransforms.fft.FloatFFT_1D

/*
 * 自动标注的信号分析（输入均为单声道 float PCM）：节拍、能量/亮度/情绪、曲风规则、非音乐判定。
 * 节拍来自谱通量起音包络的自相关，亮度来自 FFT 频谱质心。
 */

private const val FFT_SIZE = 1024
private const val FFT_HOP = 256
private const val MIN_BPM = 60f
private const val MAX_BPM = 200f
/** 起音包络的起伏（标准差）低于此值即整段几乎没有起音（如持续的纯音），视为无节拍。 */
private const val MIN_ONSET_STD = 1f

/** 逐帧 Hann 窗 FFT 幅度谱，交给 [onFrame]（帧序号, 幅度数组 0..N/2）。 */
private fun spectra(pcm: FloatArray, onFrame: (Int, FloatArray) -> Unit) {
    if (pcm.size < FFT_SIZE) return
    val fft = FloatFFT_1D(FFT_SIZE.toLong())
    val window = FloatArray(FFT_SIZE) { (0.5 - 0.5 * kotlin.math.cos(2 * Math.PI * it / FFT_SIZE)).toFloat() }
    val buf = FloatArray(FFT_SIZE)
    val mags = FloatArray(FFT_SIZE / 2 + 1)
    var frame = 0
    var start = 0
    while (start + FFT_SIZE <= pcm.size) {
        for (i in 0 until FFT_SIZE) buf[i] = pcm[start + i] * window[i]
        fft.realForward(buf)
        mags[0] = kotlin.math.abs(buf[0])
        mags[FFT_SIZE / 2] = kotlin.math.abs(buf[1])
        for (k in 1 until FFT_SIZE / 2) mags[k] = sqrt(buf[2 * k] * buf[2 * k] + buf[2 * k + 1] * buf[2 * k + 1])
        onFrame(frame++, mags)
        start += FFT_HOP
    }
}

/** 起音包络：相邻帧对数幅度谱的正向差之和（谱通量）。 */
private fun onsetEnvelope(pcm: FloatArray): FloatArray {
    val frames = if (pcm.size < FFT_SIZE) 0 else (pcm.size - FFT_SIZE) / FFT_HOP + 1
    val env = FloatArray(frames)
    var prev: FloatArray? = null
    spectra(pcm) { i, mags ->
        val logMags = FloatArray(mags.size) { ln(1f + 100f * mags[it]) }
        prev?.let { p -> env[i] = logMags.indices.sumOf { k -> max(0f, logMags[k] - p[k]).toDouble() }.toFloat() }
        prev = logMags
    }
    return env
}

/**
 * 节拍周期：包络去均值后的自相关在 60–200 BPM 范围内的峰（偏向 120 附近，减少倍频误判）；
 * 半周期处的峰与之相当时取半周期。包络几乎没有起伏时无节拍（bpm 0）。
 */
private class BeatPeriod(val bpm: Float, val clarity: Float)

private fun beatPeriod(pcm: FloatArray, sampleRate: Int): BeatPeriod {
    val env = onsetEnvelope(pcm)
    val fps = sampleRate.toFloat() / FFT_HOP
    val minLag = (fps * 60f / MAX_BPM).toInt().coerceAtLeast(1)
    val maxLag = (fps * 60f / MIN_BPM).toInt()
    if (env.size < maxLag * 2) return BeatPeriod(0f, 0f)
    val mean = env.average().toFloat()
    val x = FloatArray(env.size) { env[it] - mean }
    val ac = FloatArray(maxLag + 2) { lag -> if (lag < x.size) (0 until x.size - lag).sumOf { (x[it] * x[it + lag]).toDouble() }.toFloat() else 0f }
    if (ac[0] <= 0f) return BeatPeriod(0f, 0f)
    // 稳态音的谱通量只有相位带来的微小起伏，自相关却很规整，不能当成节拍
    if (sqrt(ac[0] / x.size) < MIN_ONSET_STD) return BeatPeriod(0f, 0f)
    var best = -1
    var bestScore = 0f
    for (lag in minLag..maxLag) {
        val bpm = 60f * fps / lag
        val score = ac[lag] * exp(-0.5f * log2(bpm / 120f) * log2(bpm / 120f))
        if (score > bestScore) { bestScore = score; best = lag }
    }
    if (best < 0) return BeatPeriod(0f, 0f)
    val clarity = (ac[best] / ac[0]).coerceIn(0f, 1f)
    // 偏向 120 的加权会把 160–200 BPM 读成一半：半周期处的峰与整周期的相当就取半周期。
    // 各取相邻三格之和比较，因为分数周期会把峰分到两格。
    val half = best / 2
    if (half >= minLag && ac[half - 1] + ac[half] + ac[half + 1] >= 0.8f * (ac[best - 1] + ac[best] + ac[best + 1])) {
        best = (half - 1..half + 1).maxBy { ac[it] }
    }
    // 抛物线插值细化峰位置
    val a = ac[best - 1]; val b = ac[best]; val c = ac[best + 1]
    val den = a - 2 * b + c
    val lag = if (den != 0f) best + 0.5f * (a - c) / den else best.toFloat()
    return BeatPeriod(60f * fps / lag, clarity)
}

private fun rms(pcm: FloatArray, from: Int = 0, to: Int = pcm.size): Float {
    if (to <= from) return 0f
    var sum = 0.0
    for (i in from until to) sum += pcm[i] * pcm[i]
    return sqrt(sum / (to - from)).toFloat()
}

data class BpmResult(val bpm: Float)

/** 速度估计；无明显节拍时 bpm 为 0。 */
class BpmAnalyzer {
    fun analyze(pcm: FloatArray, sampleRate: Int): BpmResult = BpmResult(beatPeriod(pcm, sampleRate).bpm)
}

data class EnergyResult(
    val energyLevel: Float,
    val beatClarity: Float,
    val mood: String,
    val spectralCentroid: Float,
)

/** 能量（响度映射到 0..1）、节拍清晰度、频谱质心（Hz）与由此推出的情绪。 */
class EnergyAnalyzer {
    fun analyze(pcm: FloatArray, sampleRate: Int): EnergyResult {
        val db = 20f * log10(rms(pcm).coerceAtLeast(1e-6f))
        // -35 dBFS 及以下为 0，-10 dBFS 及以上为 1
        val energy = ((db + 35f) / 25f).coerceIn(0f, 1f)
        var weighted = 0.0
        var total = 0.0
        spectra(pcm) { _, mags ->
            for (k in 1 until mags.size) {
                weighted += k.toDouble() * sampleRate / FFT_SIZE * mags[k]
                total += mags[k]
            }
        }
        val centroid = if (total > 0) (weighted / total).toFloat() else 0f
        val mood = when {
            energy >= 0.65f -> "激昂"
            energy >= 0.4f && centroid >= 1500f -> "欢快"
            energy < 0.4f && centroid < 1200f -> "忧伤"
            else -> "平静"
        }
        return EnergyResult(energy, beatPeriod(pcm, sampleRate).clarity, mood, centroid)
    }
}

data class GenreResult(val genre: String)

/** 按速度、能量、节拍清晰度、情绪与归一化质心（0..1，未知为 -1）的规则归类曲风。 */
class GenreClassifier {
    fun classify(bpm: Float, energy: Float, beatClarity: Float, mood: String, spectralCentroid: Float): GenreResult {
        val genre = when {
            energy >= 0.7f && beatClarity >= 0.5f && bpm >= 115f -> if (spectralCentroid >= 0.5f) "电子" else "摇滚"
            bpm >= 100f && beatClarity >= 0.3f -> "流行"
            energy < 0.4f || mood == "忧伤" -> "抒情"
            else -> "民谣"
        }
        return GenreResult(genre)
    }
}

data class NonMusicResult(val isNonMusic: Boolean, val silenceRatio: Float)

/** 非音乐判定：取中间 60 % 按 50 ms 分帧，静音帧（< -45 dBFS）过半即判为非音乐（录音、空白等）。 */
class NonMusicDetector {
    fun analyze(pcm: FloatArray, sampleRate: Int): NonMusicResult {
        val from = pcm.size / 5
        val to = pcm.size - pcm.size / 5
        val frame = sampleRate / 20
        val frames = (to - from) / frame
        if (frames <= 0) return NonMusicResult(true, 1f)
        val silent = (0 until frames).count { rms(pcm, from + it * frame, from + (it + 1) * frame) < SILENCE_RMS }
        val ratio = silent.toFloat() / frames
        return NonMusicResult(ratio > 0.5f, ratio)
    }

    private companion object {
        const val SILENCE_RMS = 0.0056f
    }
}
