package com.zenvibex.desktop

import com.zenvibex.audio.platform.VoiceConverter

/**
 * Desktop 端专辑生成引擎接口。
 */
interface AlbumConverter {
    /**
     * 单曲转换。
     */
    suspend fun convertTrack(converter: VoiceConverter, request: AlbumTrackMixRequest)

    /**
     * 专辑拼接写出：将各曲成品拼接写到 [outputPath]，并写入 [tags]。
     */
    suspend fun writeAlbum(
        trackMixedPcmPaths: List<String>,
        outputPath: String,
        tags: Map<String, String>,
    )
}
