/*
 * Separates the current song into vocal and accompaniment tracks and loads them into the
 * dual-track player, reporting progress through shared Compose state. runSuspend prepares the
 * models, separates, refreshes the separated count, sets up the player and applies settings, in
 * that order. Any exception stops the chain, sets a status message and points selectedPath back at
 * songPath. isPreparing stays true for the whole run and is cleared in finally.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.VocalSeparator

internal class AccompanimentSetup(
    private val songPath: MutableState<String>,
    private val isSeparated: MutableState<Boolean>,
    private val isReady: MutableState<Boolean>,
    private val isPreparing: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val separatedCount: MutableState<Int>,
    private val selectedPath: MutableState<String>,
    private val engine: PlayerEngine,
    private val separator: VocalSeparator,
    private val getSettings: () -> StageAudioParams,
) {
    suspend fun runSuspend() {
        try {
            isPreparing.value = true
            // Falls back to the working directory when user.home is unset; models then live under
            // .zenvibex/models there.
            val userHome = System.getProperty("user.home") ?: "."
            val modelsDirPath = java.io.File(userHome, ".zenvibex/models").absolutePath

            // 准备模型
            separator.prepare(modelsDirPath)

            // 分离
            val result = separator.separate(songPath.value)

            // 更新分离计数
            val separated = SeparationFileResult.listSeparated()
            // The count is the size of whatever listSeparated returns, not a per-song value.
            separatedCount.value = separated.size

            // 准备双轨播放器
            engine.prepareDualTrack(result.vocalsPath, result.accompanimentPath)
            // Settings go to the engine only after prepareDualTrack, since they configure that
            // player.
            applyPlaybackSettings(engine, getSettings())
            // Set only once the dual-track player exists, so a failure above leaves both unchanged.
            isSeparated.value = true
            isReady.value = true
        } catch (e: Exception) {
            statusMessage.value = "伴唱准备失败: ${e.message}"
            selectedPath.value = songPath.value
        } finally {
            isPreparing.value = false
        }
    }
}
