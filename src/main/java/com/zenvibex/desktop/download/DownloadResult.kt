package com.zenvibex.desktop.download

import java.io.File

/**
 * Result of a download operation.
 */
sealed class DownloadResult {
    /**
     * DownloadSuccess holds the downloaded file; DownloadPending carries no data.
     */
    data class DownloadSuccess(val file: File) : DownloadResult()
    object DownloadPending : DownloadResult()
}
