/*
 * Shows one fixed snackbar message and suspends until the snackbar is dismissed or times out.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.SnackbarHostState

internal class ShowPreparingSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(
            "需要伴唱准备就绪，后台正在处理分离/歌词识别，完成后自动解锁"
        )
    }
}
