/*
 * Returns a suspend lambda showing a snackbar that asks for AI lyrics recognition first, with the
 * same text as the retry variant.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun LyricsRecognitionHintSnackbarContent(
    snackbarHostState: SnackbarHostState,
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar("需要歌词就绪，先点击歌词区的「✨ AI 歌词识别」")
}
