/*
 * Writes each resource download failure that AssetDownloadCenter hands over to a local log file,
 * and can also send it to the server as a silent bug report. The install method registers
 * onFailure as the listener. Each failure then starts a coroutine on the IO dispatcher that first
 * appends the log entry and then runs reportToServer while holding reportLock. The mutex lets only
 * one report run at a time, so comparing reportCount with MAX_REPORTS and incrementing it cannot
 * interleave between failures. Only successful submissions count toward the cap.
 */
package com.zenvibex.desktop

import com.zenvibex.audio.platform.AssetDownloadCenter
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 桌面端资源下载失败的本地日志与远程上报。
 *
 * 本类通过 [install] 向 [AssetDownloadCenter.setFailureListener] 注册失败回调，在应用启动时调用一次即可。
 *
 * 报告深度：
 *  1. 始终写入 `~/.zenvibex/logs/resource-download.log`（无网也不丢）
 *  2. 用户开启自动上报后，额外向服务端提交一条 bug report（每个进程最多 [MAX_REPORTS] 条）
 */
object ResourceFailureReporter {

    private const val TAG = "ResourceFailureReporter"

    /** 本进程已上报条数上限。 */
    private const val MAX_REPORTS = 8

    /**
     * Read and written only inside reportLock, and never reset while the process runs.
     */
    private var reportCount = 0
    private val reportLock = Mutex()

    /**
     * SupervisorJob keeps the scope alive when one failure's coroutine throws, so later failures
     * still get logged and reported.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 在应用启动时调用一次，将本类的 [onFailure] 注册为 [AssetDownloadCenter] 的失败回调。
     */
    fun install() {
        AssetDownloadCenter.setFailureListener(::onFailure)
    }

    /**
     * Returns at once without blocking the listener's caller, because the disk and network work
     * happens in the launched coroutine.
     */
    private fun onFailure(failure: AssetDownloadCenter.ResourceDownloadFailure) {
        scope.launch {
            // 本地日志（在 IO 协程中写磁盘）
            writeLogEntry(failure)
            // 远程上报（受自动上报开关与上限门控）；one at a time, so the cap check and count agree
            reportLock.withLock { reportToServer(failure) }
        }
    }

    private fun writeLogEntry(failure: AssetDownloadCenter.ResourceDownloadFailure) {
        // Any I/O error, such as a missing home directory or a write that fails, drops only this
        // log entry and does not stop the server report that follows.
        runCatching {
            val logDir = java.io.File(System.getProperty("user.home"), ".zenvibex/logs")
            logDir.mkdirs()
            val logFile = java.io.File(logDir, "resource-download.log")
            // 超过 2 MB 时删除整个文件，避免无限增长
            if (logFile.length() > MAX_LOG_BYTES) logFile.delete()
            // Each entry holds a timestamp separator, the name and id, attempt/max with the
            // stalled flag, the message, the stack when it is not blank, and a blank line.
            logFile.appendText(buildString {
                appendLine("──── ${System.currentTimeMillis()} ────")
                appendLine("resource: ${failure.name} (id=${failure.id})")
                appendLine("attempt : ${failure.attempt}/${failure.maxAttempts}  stalled=${failure.stalled}")
                appendLine("message : ${failure.message}")
                if (failure.stack.isNotBlank()) appendLine(failure.stack)
                appendLine()
            })
        }
    }

    private suspend fun reportToServer(failure: AssetDownloadCenter.ResourceDownloadFailure) {
        // The checks run in order: opt-in, then quota, then endpoint. A null buy URL or API base
        // stops the report without using quota.
        if (!AutoReportPreferences.isAutoReportEnabled()) return
        if (reportCount >= MAX_REPORTS) {
            PlatformLog.w(TAG, "会话上报配额已用尽（${reportCount}），跳过：${failure.id}")
            return
        }
        val buyUrl = BuyUrlConfig.resolve() ?: return
        val apiBase = DeviceActivationClient.apiBaseFromBuyUrl(buyUrl) ?: return
        // Becomes null when the lookup throws or returns a blank string, so the report is then
        // sent without an email.
        val email = runCatching { DesktopLicenseManager.getMarketingIdentityId() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        // For example, name "x", id 3, attempt 2 of 5 and stalled give "资源下载失败：x（id=3，第 2/5
        // 次，停滞超时）".
        val title = buildString {
            append("资源下载失败：")
            append(failure.name)
            append("（id=")
            append(failure.id)
            append("，第 ")
            append(failure.attempt)
            append("/")
            append(failure.maxAttempts)
            append(" 次")
            if (failure.stalled) append("，停滞超时）") else append("）")
        }
        val os = "${System.getProperty("os.name") ?: ""} ${System.getProperty("os.version") ?: ""}"
        val appVersion = runCatching { DesktopUpdateManager.getAppVersion() }.getOrDefault("unknown")
        val body = buildString {
            appendLine("resource=${failure.id} attempt=${failure.attempt}/${failure.maxAttempts} stalled=${failure.stalled}")
            appendLine("message: ${failure.message}")
            if (failure.stack.isNotBlank()) append(failure.stack)
        }
        val result = BugReportApiClient.submitReport(
            apiBase = apiBase,
            severity = "silent",
            email = email,
            title = title,
            platform = "Desktop",
            os = os,
            version = appVersion,
            description = body,
        )
        // Any other result leaves reportCount unchanged, so a failed submission does not use quota
        // and a later failure can try again.
        if (result is BugReportApiClient.ReportResult.ReportOk) {
            reportCount++
            PlatformLog.i(TAG, "资源下载失败已上报：${failure.id}（累计 ${reportCount} 条）")
        }
    }

    /** 本地日志文件最大字节数（2 MB）；超过后下次写入前删除整个文件。 */
    private const val MAX_LOG_BYTES = 2L * 1024 * 1024
}
