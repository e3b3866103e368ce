/*
 * Keeps crash records as text files under ~/.zenvibex/crash and later sends them as crash reports.
 * Uncaught exceptions and unclean exits are both written through writeCrash. A session marker is
 * written at start and deleted on normal exit, so a leftover marker on the next start reveals an
 * unclean exit. startSessionTracker therefore checks for an old marker before writing its own, and
 * clearSessionMarker belongs on an orderly shutdown. uploadPending reads the same directory and
 * deletes a record only after the server accepts it.
 */
package com.zenvibex.desktop

import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 崩溃记录与上报。
 *
 * - [installUncaughtHandler]：未捕获异常写入 `~/.zenvibex/crash/crash-<时间>.txt`，再交给原处理器。
 * - [startSessionTracker]：写会话标记；启动时标记还在，说明上次会话没有正常退出，记一条异常退出。
 * - [clearSessionMarker]：正常退出时删除标记。
 * - [uploadPending]：开启自动上报时，把待传的崩溃记录逐条提交为问题反馈，成功的删除，失败的留待下次。
 */
object CrashReporter {
    private const val TAG = "CrashReporter"

    private val crashDir: File
        get() = File(System.getProperty("user.home"), ".zenvibex/crash")

    private val sessionMarker: File
        get() = File(crashDir, "session.marker")

    fun installUncaughtHandler() {
        // The earlier handler is kept so its behaviour still runs after the record is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { writeCrash("未捕获异常：${e.javaClass.name}: ${e.message}", "thread=${thread.name}\n${e.stackTraceToString()}") }
            // The write is wrapped in runCatching, so a failed write still leaves this log line
            // and the call to the chained handler.
            PlatformLog.w(TAG, "未捕获异常（线程 ${thread.name}）", e)
            previous?.uncaughtException(thread, e)
        }
    }

    fun startSessionTracker() {
        runCatching {
            if (sessionMarker.isFile) {
                // The old marker's pid and start time become the crash detail; they are read here,
                // before the marker is overwritten below.
                writeCrash("异常退出：上次会话未正常结束", sessionMarker.readText())
            }
            // Creates the directory on first use, before the marker is written.
            crashDir.mkdirs()
            sessionMarker.writeText("pid=${ProcessHandle.current().pid()}\nstartedAt=${LocalDateTime.now()}\n")
        }.onFailure { PlatformLog.w(TAG, "会话标记写入失败: ${it.message}") }
    }

    fun clearSessionMarker() {
        sessionMarker.delete()
    }

    suspend fun uploadPending() = withContext(Dispatchers.IO) {
        // Only crash-*.txt files are taken, which skips session.marker. The names begin with the
        // millisecond timestamp, so sorting by name sends older records first. listFiles returns
        // null when the directory does not exist, and orEmpty turns that into an empty list.
        val pending = crashDir.listFiles { f -> f.name.startsWith("crash-") && f.name.endsWith(".txt") }
            ?.sortedBy { it.name }.orEmpty()
        // When auto-report is off or there are no records, nothing is sent and nothing is deleted.
        if (pending.isEmpty() || !AutoReportPreferences.isAutoReportEnabled()) return@withContext
        // Without an API base from the buy URL, the records stay on disk for a later call.
        val apiBase = BuyUrlConfig.resolve()?.let(DeviceActivationClient::apiBaseFromBuyUrl) ?: return@withContext
        for (file in pending) {
            val text = file.readText()
            // submitReport reports failures as Rejected or Unreachable instead of throwing, so one
            // failed submission does not stop the loop.
            val result = BugReportApiClient.submitReport(
                apiBase = apiBase,
                type = "crash",
                severity = "silent",
                email = DesktopLicenseManager.getMarketingIdentityId(),
                title = text.lineSequence().first(),
                description = text,
                platform = "Desktop",
                os = "${System.getProperty("os.name") ?: ""} ${System.getProperty("os.version") ?: ""}",
                version = DesktopUpdateManager.getAppVersion(),
            )
            // Only an accepted report deletes its file; rejected or unreachable records are tried
            // again on the next call.
            if (result is BugReportApiClient.ReportResult.ReportOk) {
                file.delete()
                PlatformLog.i(TAG, "崩溃记录已上报：${file.name} → ${result.reportId}")
            }
        }
    }

    private fun writeCrash(title: String, detail: String) {
        crashDir.mkdirs()
        // The milliseconds plus a nanoTime remainder below 100000 make it unlikely that two
        // crashes in the same millisecond get the same name.
        val file = File(crashDir, "crash-${System.currentTimeMillis()}-${System.nanoTime() % 100_000}.txt")
        // The title goes on the first line, which uploadPending reuses as the report title.
        file.writeText("$title\nversion=${DesktopUpdateManager.getAppVersion()} at=${LocalDateTime.now()}\n$detail\n")
    }
}
