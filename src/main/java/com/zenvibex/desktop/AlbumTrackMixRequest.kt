package com.zenvibex.desktop

/** 专辑单曲混音请求：人声/伴奏 KBX 路径、混音参数与输出 WAV 路径。 */
data class AlbumTrackMixRequest(
    val vocalsKbxPath: String,
    val accompKbxPath: String,
    val pitchShift: Int,
    val vocalGainDb: Float,
    val outputWavPath: String,
)
