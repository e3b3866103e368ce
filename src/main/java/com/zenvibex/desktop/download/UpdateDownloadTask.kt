/*
 * Holds the phase, progress percent and result file of one version's download.
 */
package com.zenvibex.desktop.download

import java.io.File

data class UpdateDownloadTask(
    val version: String,
    val phase: DownloadPhase,
    val percent: Int = -1,     // 下载时为百分比，完成时为 100，尚未收到进度时为 -1
    val file: File? = null
)
