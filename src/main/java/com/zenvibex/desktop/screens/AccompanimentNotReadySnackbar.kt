/*
 * Returns a suspend lambda that, once launched, shows a snackbar saying background accompaniment
 * preprocessing must finish first.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun AccompanimentNotReadySnackbarContent(
    snackbarHostState: SnackbarHostState,
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar("需要伴唱准备就绪，等后台预处理完成后再试")
}
