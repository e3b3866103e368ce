/*
 * Asks the update server whether a newer build exists for a platform and turns its JSON reply into
 * an UpdateInfo. UpdateChecker.check reads and writes the last-check time in an UpdateCheckStore
 * keyed by platform. It sends the GET on the IO dispatcher through the shared HTTP client and
 * pulls fields out with JsonText. DownloadUrls.sanitize stands apart and checks a download address
 * before it is used.
 */
package com.zenvibex.update

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.util.JsonText
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 服务端对一次版本检查的答复。 */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val latestVersion: String,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val changelog: String,
    val publishedAt: String,
)

/** 记录各平台上次成功检查的时间（用于每日节流）。 */
interface UpdateCheckStore {
    fun lastCheckAtMillis(platform: String): Long
    fun markCheckedAtMillis(platform: String, atMillis: Long)
}

/**
 * 版本检查客户端：GET <baseUrl>/api/update/check?platform=&versionCode=。
 * 失败（网络、非 200、缺字段）返回 null；收到 200 才记下检查时间。
 * force=false 且距上次检查不足一天时不发请求，返回 null。
 */
class UpdateChecker(private val baseUrl: String, private val store: UpdateCheckStore) {

    suspend fun check(platform: String, versionCode: Int, force: Boolean): UpdateInfo? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The start time of this call is the reference: a check 23 hours after the stored time is
        // skipped, and one 24 hours later goes ahead.
        if (!force && now - store.lastCheckAtMillis(platform) < DAY_MILLIS) return@withContext null
        try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$baseUrl/api/update/check?platform=${URLEncoder.encode(platform, Charsets.UTF_8)}&versionCode=$versionCode"))
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build()
            val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() != 200) return@withContext null
            val body = resp.body()
            // The time is recorded before parsing, so a 200 reply without hasUpdate still counts
            // as today's check while the call returns null.
            store.markCheckedAtMillis(platform, now)
            // Only hasUpdate is required; missing strings become empty and a missing forceUpdate
            // becomes false.
            UpdateInfo(
                hasUpdate = JsonText.bool(body, "hasUpdate") ?: return@withContext null,
                latestVersion = JsonText.string(body, "latestVersion").orEmpty(),
                downloadUrl = JsonText.string(body, "downloadUrl").orEmpty(),
                forceUpdate = JsonText.bool(body, "forceUpdate") ?: false,
                changelog = JsonText.string(body, "changelog").orEmpty(),
                publishedAt = JsonText.string(body, "publishedAt").orEmpty(),
            )
        } catch (e: Exception) {
            PlatformLog.w("UpdateChecker", "检查更新失败: ${e.message}")
            null
        }
    }

    private companion object {
        /**
         * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val DAY_MILLIS = 24L * 60 * 60 * 1000
    }
}

object DownloadUrls {
    /** 去首尾空白，只接受 http(s)，空格转 %20；否则抛 IllegalArgumentException。 */
    fun sanitize(url: String): String {
        val trimmed = url.trim()
        require(trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            "不支持的下载地址: $trimmed"
        }
        return trimmed.replace(" ", "%20")
    }
}
