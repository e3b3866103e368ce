/*
 * Returns a suspend lambda that, once launched, shows a snackbar asking the user to run AI lyrics
 * recognition first.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun LyricsRecognitionHintRetrySnackbarContent(
    snackbarHostState: SnackbarHostState,
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar("需要歌词就绪，先点击歌词区的「✨ AI 歌词识别」")
}
