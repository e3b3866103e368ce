/*
 * The three outcomes of checkForUpdate; only UpdateAvailable carries UpdateInfo.
 */
package com.zenvibex.desktop.download

import com.zenvibex.update.UpdateInfo

sealed class UpdateCheckResult {
    object UpToDate : UpdateCheckResult()
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult()
    object CheckFailed : UpdateCheckResult()
}
