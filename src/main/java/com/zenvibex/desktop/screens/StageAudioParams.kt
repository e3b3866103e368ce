package com.zenvibex.desktop.screens

/** 舞台音频参数 */
data class StageAudioParams(
    val pitchSemitones: Float,
    val tempoRatio: Float,
    val volume: Float,
    val vocalGain: Float,
    val accompGain: Float
)
