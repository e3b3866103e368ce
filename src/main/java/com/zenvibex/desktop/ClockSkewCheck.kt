/*
 * Detects a forward jump of the wall clock that the monotonic uptime does not match, and sends it
 * through BugReportApiClient as a silent report. checkClockSkew compares the current wall and
 * uptime readings with the baselines the previous run stored in DesktopPreferences, then
 * overwrites both baselines. The check needs a resolvable buy URL and API base; without them it
 * returns before storing anything. Exceptions are logged as a warning rather than thrown to the
 * caller.
 */
package com.zenvibex.desktop

import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.desktop.screens.DesktopPreferences
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig

/**
 * 启动时时间异常自检：若系统墙钟前跳 >90s 但开机以来的时间（uptime，跨进程重启连续走）仅前进 ≤30s，
 * 视为系统时间被人为调整，静默上报 bug_report。
 * 与上次会话持久化的基线比对，检查结束后写入新的基线。
 */
object ClockSkewCheck {

    private const val LAST_WALL_KEY = "selfcheck_last_wall"
    private const val LAST_UPTIME_KEY = "selfcheck_last_uptime_s"
    /** uptime 容忍窗口：开机以来的时间前进量 ≤ 此值才判为异常前跳 */
    private const val UPTIME_TOLERANCE_S = 30L
    /** 墙钟前跳阈值：超过此值才算异常 */
    private const val SKEW_THRESHOLD_S = 90L

    suspend fun checkClockSkew() {
        try {
            val buyUrl = BuyUrlConfig.resolve() ?: return
            val apiBase = DeviceActivationClient.apiBaseFromBuyUrl(buyUrl) ?: return

            val nowWall = System.currentTimeMillis() / 1000
            val nowUptime = getUptimeSeconds()

            // A missing or non-numeric stored value becomes 0, which the check below treats as
            // having no baseline, so a first run only records readings.
            val lastWall = DesktopPreferences.getPreference(LAST_WALL_KEY)?.toLongOrNull() ?: 0L
            val lastUptime = DesktopPreferences.getPreference(LAST_UPTIME_KEY)?.toLongOrNull() ?: 0L

            if (lastWall > 0 && lastUptime > 0) {
                val skew = nowWall - lastWall
                val uptimeElapsed = nowUptime - lastUptime

                // Example: lastWall 1000 and nowWall 1200 give a skew of 200, above 90; lastUptime
                // 500 and nowUptime 510 give 10, inside 0..30, so it reports. An uptime delta that
                // is negative or above 30 is not reported.
                if (skew > SKEW_THRESHOLD_S && uptimeElapsed in 0..UPTIME_TOLERANCE_S) {
                    // 异常：墙钟前跳但 uptime 几乎未增 → 系统时间被人为调
                    val activationId = try {
                        // Any failure here, or a blank id, yields null, which is sent as the email
                        // field.
                        DesktopLicenseManager.getMarketingIdentityId()
                    } catch (_: Throwable) {
                        null
                    }?.takeIf { it.isNotBlank() }

                    val title = "时间异常调整：系统时钟前跳 ${skew}s（实际运行 ${uptimeElapsed}s）"
                    val detail =
                        "lastWall=$lastWall nowWall=$nowWall lastUptime=${lastUptime}s uptime=${nowUptime}s"

                    val result = BugReportApiClient.submitReport(
                        apiBase = apiBase,
                        severity = "silent",
                        email = activationId,
                        title = title,
                        platform = "Desktop",
                        os = "${System.getProperty("os.name") ?: ""} ${System.getProperty("os.version") ?: ""}",
                        version = DesktopUpdateManager.getAppVersion(),
                        description = detail,
                    )
                    if (result is BugReportApiClient.ReportResult.ReportOk) {
                        PlatformLog.i("DesktopSelfCheck", "时间异常自检已上报（前跳 ${skew}s）")
                    }
                }
            }

            // 记录基线（供下次比对）
            DesktopPreferences.setPreference(LAST_WALL_KEY, nowWall.toString())
            // Reached whether or not a report was sent or succeeded, so each run compares only
            // with the run just before it.
            DesktopPreferences.setPreference(LAST_UPTIME_KEY, nowUptime.toString())
        } catch (e: Exception) {
            PlatformLog.w("DesktopSelfCheck", "时间回拨自检失败（忽略）: ${e.message}")
        }
    }

    /**
     * Seconds since the machine booted: System.nanoTime reads the system's monotonic clock
     * (CLOCK_MONOTONIC on Linux, QueryPerformanceCounter on Windows), which counts from boot and
     * keeps running across program restarts; a reboot starts it again, giving a negative delta.
     */
    private fun getUptimeSeconds(): Long = System.nanoTime() / 1_000_000_000L
}
