package com.zenvibex.desktop

import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 单曲成品试听播放器（基于 JVM `javax.sound.sampled.Clip`）。
 *
 * 同一时刻只播放一首。
 */
class SingleTrackPlayer {
    private val _playingPath = MutableStateFlow<String?>(null)

    /** 当前正在播放的成品路径，null 表示无播放。 */
    val playingPathFlow: StateFlow<String?> = _playingPath.asStateFlow()

    private var clip: Clip? = null

    /** 点播：正在播放此路径则停止，否则切换到此路径。 */
    @Synchronized
    fun toggle(path: String) {
        if (_playingPath.value == path) stop() else play(path)
    }

    /** 停止播放并释放资源。 */
    @Synchronized
    fun stop() {
        val current = clip ?: return
        // Fields are cleared before stopping, so toggle and the STOP listener see no playback.
        clip = null
        _playingPath.value = null
        runCatching { current.stop() }
        runCatching { current.close() }
    }

    private fun play(path: String) {
        // Stopping first keeps at most one clip playing.
        stop()
        // A missing file plays nothing and leaves the path null.
        if (!File(path).exists()) return
        try {
            val c = AudioSystem.getClip()
            AudioSystem.getAudioInputStream(File(path)).use { stream ->
                c.open(stream)
            }
            // Only the current clip's STOP (its natural end) clears the path and closes it; an old
            // clip's STOP after a switch must not clear the new clip's path.
            c.addLineListener { ev ->
                if (ev.type == LineEvent.Type.STOP && clip === c) {
                    _playingPath.value = null
                    runCatching { c.close() }
                }
            }
            c.start()
            // State is set only after start succeeds; on failure both stay null.
            clip = c
            _playingPath.value = path
        } catch (e: Exception) {
            println("单曲试听播放失败: ${e.message}")
        }
    }
}
