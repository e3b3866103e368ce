package com.zenvibex.audio.platform

/** [PlayerEngine] 发出的一次性事件。 */
sealed class PlaybackEvent {
    /** 准备完成，可以播放；durationMs 为（双轨中较长一轨的）时长。 */
    data class MediaReady(val durationMs: Long) : PlaybackEvent()

    /** 播放到结尾。 */
    data object PlaybackEnded : PlaybackEvent()

    /** 准备或播放失败。 */
    data class Error(val message: String) : PlaybackEvent()
}
