/*
 * Lists the stages an update download task moves through.
 */
package com.zenvibex.desktop.download

enum class DownloadPhase {
    DOWNLOADING, DONE, FAILED
}
