package com.zenvibex.desktop

/** 专辑中的一首歌：对应歌库中的歌曲路径 + 混音参数。 */
data class AlbumTrack(
    val songPath: String,
    val pitchShift: Int = 0,
    val vocalGainDb: Float = 0f,
)
