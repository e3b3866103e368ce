package com.zenvibex.audio.platform

/** [PlayerEngine] 的播放状态。 */
enum class PlaybackState { IDLE, PREPARING, READY, PLAYING, PAUSED, COMPLETED, ERROR }
