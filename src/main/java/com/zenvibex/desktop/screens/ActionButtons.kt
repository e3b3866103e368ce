/*
 * Builds the stage toolbar's action strip: a trial status chip, a points chip, a task center
 * button and a folder picker. Clicks only change shared state (the license and points dialog flags
 * or fields of windowState), so whatever observes that state opens the matching UI. Picking a
 * folder enqueues a recursive scan on scanner and then shows a snackbar in coroutineScope. compact
 * switches from labelled outlined buttons to icon-only ones.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenvibex.desktop.LibraryScanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 操作区：积分、任务中心、选择文件夹。
 */
internal class ActionButtons(
    private val pointsState: MutableState<Int>,
    private val windowState: PlaylistWindowState,
    private val compact: Boolean,
    private val scanner: LibraryScanner,
    private val coroutineScope: CoroutineScope,
    private val keyState: MutableState<Int?>,
    private val licenseDialogState: MutableState<Boolean>,
    private val pointsDialogState: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Keying on keyState.value makes Compose discard and rebuild the chip whenever that value
        // changes, which resets any state the chip remembers.
        key(keyState.value) {
            TrialStatusChip(
                onClick = {
                    licenseDialogState.value = true
                }
            )
        }
        Spacer(Modifier.width(8.dp))

        // Reading pointsState.value here makes this composable recompose with the new count
        // whenever points change.
        PointsChip(
            points = pointsState.value,
            onClick = {
                pointsDialogState.value = true
            }
        )
        Spacer(Modifier.width(8.dp))

        // Both task center variants share this handler, so compact and full layouts act the same:
        // set the task center flag, then make windowState's window visible.
        val onTaskCenterClick = {
            windowState.showTaskCenter = true
            windowState.windowVisible = true
        }

        if (compact) {
            IconButton(onClick = onTaskCenterClick) {
                StageIcons.TaskCenter()
            }
        } else {
            OutlinedButton(onClick = onTaskCenterClick) {
                StageIcons.TaskCenter()
                Spacer(Modifier.width(6.dp))
                Text("任务中心")
            }
        }
        Spacer(Modifier.width(8.dp))

        if (compact) {
            IconButton(
                onClick = {
                    enqueueFolder()
                }
            ) {
                StageIcons.FolderPick()
            }
        } else {
            OutlinedButton(
                onClick = {
                    enqueueFolderAndNotify()
                }
            ) {
                StageIcons.FolderPick()
                Spacer(Modifier.width(6.dp))
                Text("选择文件夹")
            }
        }
    }

    /**
     * A null from the picker means no folder was chosen, so nothing is enqueued and no snackbar
     * appears. The scan is enqueued synchronously, and only the snackbar runs in a coroutine, so
     * the click handler never suspends.
     */
    private fun enqueueFolder() {
        val file = MediaFiles.pickMusicFolder()
            ?: return

        scanner.enqueue(
            file = file,
            recursive = true
        )

        coroutineScope.launch {
            TaskAddedSnackbarA(
                snackbarHostState,
                file
            ).run()
        }
    }

    /**
     * Follows the same flow as enqueueFolder for the labelled button, but shows
     * TaskAddedSnackbarB.
     */
    private fun enqueueFolderAndNotify() {
        val file = MediaFiles.pickMusicFolder()
            ?: return

        scanner.enqueue(
            file = file,
            recursive = true
        )

        coroutineScope.launch {
            TaskAddedSnackbarB(
                snackbarHostState,
                file
            ).run()
        }
    }
}
