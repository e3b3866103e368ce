/*
 * Shows the same message as TaskAddedSnackbarA for the labelled folder button. run suspends until
 * the snackbar is dismissed.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.SnackbarHostState

import java.io.File

/**
 * 任务已加入后台 snackbar。
 */
class TaskAddedSnackbarB(
    private val snackbarHostState: SnackbarHostState,
    private val file: File
) {

    suspend fun run() {
        snackbarHostState.showSnackbar(
            "已加入后台扫描任务：${file.name}，进度见任务中心"
        )
    }
}
