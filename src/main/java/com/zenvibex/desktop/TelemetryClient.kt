/*
 * Records when the process started and, on exit, sends one session event with the elapsed minutes
 * to a telemetry endpoint on a best-effort basis. Call markSessionStart first; until then
 * sessionStartMillis stays 0 and both reportSessionOnExit and sendSession return without sending.
 * reportSessionOnExit checks the user setting, the start mark and baseUrl, then blocks the calling
 * thread on sendSession under a 10-second cap and swallows any throwable. sendSession runs on the
 * IO dispatcher. It reads the identity, computes the clamped minutes, builds the JSON by hand and
 * posts it through the shared HTTP client, turning the outcome into a Boolean.
 */
package com.zenvibex.desktop

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.kit.license.DesktopLicenseManager
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 会话统计遥测上报。
 *
 * 设计要点：
 * - 启动记录进程启动毫秒（[markSessionStart]），退出时上报本次总时长（[reportSessionOnExit]）
 * - 身份取设备营销身份 marketingIdentityId（由 [DesktopLicenseManager] 提供）
 * - 纯 fire-and-forget：上报失败静默丢弃，记 [PlatformLog.w]
 * - 仅记录会话总时长（分钟）；按流派时长留空 {}
 * - 端点：POST $baseUrl/api/telemetry/session
 * - 禁用（用户偏好）则不上报
 */
object TelemetryClient {

    /** 进程启动毫秒（0 = 未调用 [markSessionStart]） */
    @Volatile
    private var sessionStartMillis: Long = 0L

    /**
     * Per-request HTTP timeout. On the exit path the 10-second TIMEOUT_MILLIS cancels the await
     * first, so this 15-second limit only takes effect when sendSession is called directly.
     */
    private const val REQUEST_TIMEOUT_SECONDS = 15L

    /** 上报总超时（超时则放弃、不阻塞退出），毫秒 */
    private const val TIMEOUT_MILLIS = 10_000L

    /** 时长上限（8 小时），超过截断 */
    private const val MAX_DURATION_MINUTES = 480

    /** events 最大批大小（本版本每次退出只发一条） */
    private const val MAX_EVENTS = 200

    /**
     * 标记本次会话开始。
     */
    fun markSessionStart() {
        // Calling this again moves the start forward, so the reported duration counts from the
        // most recent call.
        sessionStartMillis = System.currentTimeMillis()
    }

    /**
     * 进程退出时最佳努力上报本次会话。
     *
     * fire-and-forget：10s 总超时，任何异常静默丢弃；
     * 禁用/未启动/baseUrl 为空时直接跳过。
     */
    fun reportSessionOnExit(baseUrl: String?, appVersion: String) {
        // The checks run from cheapest to most external, and none of them logs, so a skipped
        // report leaves no trace.
        if (!UsageStatsSettings.isUsageStatsEnabled) return
        if (sessionStartMillis <= 0) return
        if (baseUrl == null) return
        // Catches Throwable so that nothing thrown during shutdown can escape the hook.
        @Suppress("TooGenericExceptionCaught")
        try {
            // Platform-neutral coroutine bridge for the JVM desktop shutdown hook.
            runBlocking {
                // On timeout this returns null without throwing, so nothing is logged for a report
                // that was abandoned.
                withTimeoutOrNull(TIMEOUT_MILLIS) {
                    val ok = sendSession(baseUrl, appVersion)
                    // Failure is logged inside sendSession, so only the success path logs here.
                    if (ok) PlatformLog.i("TelemetryClient", "会话统计已上报（进程退出）")
                }
            }
        } catch (_: Throwable) {
            // fire-and-forget：异常静默丢弃，不影响进程退出
        }
    }

    /**
     * 上报一条会话事件。
     *
     * durationMinutes 由进程启动毫秒与当前时间算出，结果裁剪到 [MAX_DURATION_MINUTES]。
     *
     * @return true 表示收到 200；false 表示未开始会话、非 200 或网络失败（不抛）。
     */
    suspend fun sendSession(baseUrl: String, appVersion: String): Boolean = withContext(Dispatchers.IO) {
        // Reads the volatile once, so the zero check, the duration and the startedAt field all use
        // the same value.
        val startedAt = sessionStartMillis
        if (startedAt <= 0L) return@withContext false

        // 用设备营销身份作为 identityId；获取失败或为空时使用空字符串
        val identityId = @Suppress("TooGenericExceptionCaught")
        // A throw or a blank result both become an empty identityId, and the event is still sent.
        try {
            DesktopLicenseManager.getMarketingIdentityId()
        } catch (_: Throwable) {
            null
        }?.takeIf { it.isNotBlank() } ?: ""

        // durationMinutes 由 startedAt 与当前时间计算，结果裁剪到 MAX_DURATION_MINUTES
        val durationMinutes = ((System.currentTimeMillis() - startedAt) / 60_000)
            .coerceIn(0L, MAX_DURATION_MINUTES.toLong())
            .toInt()

        // JSON 序列化（手工）
        val json = buildString {
            // Only one event is written per call. appVersion passes through escapeJson, while
            // startedAt and durationMinutes are written as bare numbers.
            append("{\"events\":[{")
            append("\"identityId\":\"").append(identityId).append("\"")
            append(",\"platform\":\"desktop\"")
            append(",\"appVersion\":\"").append(escapeJson(appVersion)).append("\"")
            append(",\"startedAt\":").append(startedAt)
            append(",\"durationMinutes\":").append(durationMinutes)
            append(",\"genreCounts\":{}")
            append("}]}")
        }

        @Suppress("TooGenericExceptionCaught")
        try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$baseUrl/api/telemetry/session"))
                .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()
            // Awaited rather than blocking, so the exit timeout can cancel the wait.
            val response = sharedHttpClient
                .sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
            // Any other status, including other 2xx codes, counts as failure.
            response.statusCode() == 200
        } catch (e: Exception) {
            // Catches Exception, which includes the CancellationException raised when the caller's
            // timeout cancels the await, so a timed-out send is also logged here.
            PlatformLog.w("TelemetryClient", "会话统计上报失败（静默丢弃）: ${e.message}")
            false
        }
    }

    /** 最小 JSON 字符串转义（appVersion 等可能含特殊字符） */
    private fun escapeJson(s: String): String = buildString {
        for (c in s) {
            when (c) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
            }
        }
    }

}
