/*
 * Runs one forced update check and writes its progress and its single outcome into four Compose
 * state holders owned by the caller.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.desktop.download.UpdateCheckResult
import com.zenvibex.update.UpdateInfo

internal object UpdateCheckCoroutine {
    suspend fun runSuspend(
        checking: MutableState<Boolean>,
        upToDate: MutableState<Boolean>,
        checkFailed: MutableState<Boolean>,
        updateInfo: MutableState<UpdateInfo?>
    ) {
        // The two outcome flags are cleared before the check, so a result left over from an
        // earlier run is not shown while this one is in progress.
        setChecking(checking, true)
        setUpToDate(upToDate, false)
        setCheckFailed(checkFailed, false)
        when (val result = DesktopUpdateManager.checkForUpdate(force = true)) {
            is UpdateCheckResult.UpdateAvailable -> setUpdateInfo(updateInfo, result.info)
            UpdateCheckResult.UpToDate -> setUpToDate(upToDate, true)
            UpdateCheckResult.CheckFailed -> setCheckFailed(checkFailed, true)
        }
        // The checking flag is lowered only after the outcome has been recorded.
        setChecking(checking, false)
    }
}
