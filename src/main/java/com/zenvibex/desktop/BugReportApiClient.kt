/*
 * Sends feedback to a web service in two steps: submitReport posts a JSON report and gets back a
 * report id, and uploadAttachment puts that id in its URL to post a PNG file. Both run blocking
 * HTTP calls on Dispatchers.IO through sharedHttpClient and return a sealed result instead of
 * throwing. An exception is logged as a warning and becomes an Unreachable result. A non-2xx reply
 * carries the server's message, or the status code when there is no message.
 */
package com.zenvibex.desktop

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.util.JsonText
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 问题反馈客户端：POST <apiBase>/api/bug-report 提交报告换回执编号，
 * 再 POST <apiBase>/api/bug-report/{id}/attachment 上传 PNG 截图。
 * 服务端拒绝 → Rejected(服务端 message)；网络异常 → Unreachable。
 */
object BugReportApiClient {

    /**
     * Only ReportOk carries an id that uploadAttachment can use.
     */
    sealed class ReportResult {
        data class ReportOk(val reportId: String) : ReportResult()
        data class ReportRejected(val message: String) : ReportResult()
        object ReportUnreachable : ReportResult()
    }

    sealed class AttachResult {
        object AttachUploaded : AttachResult()
        data class AttachRejected(val message: String) : AttachResult()
        object AttachUnreachable : AttachResult()
    }

    /**
     * Applied to each request as its HttpRequest timeout; a request that runs past it throws,
     * which ends as Unreachable.
     */
    private const val TIMEOUT_SECONDS = 30L

    suspend fun submitReport(
        apiBase: String,
        type: String = "bug",
        severity: String? = null,
        email: String? = null,
        title: String? = null,
        description: String,
        platform: String,
        os: String,
        version: String,
        clientEpoch: Long? = null,
    ): ReportResult = withContext(Dispatchers.IO) {
        val json = JsonText.obj(
            "type" to type, "severity" to severity, "email" to email, "title" to title,
            "description" to description, "platform" to platform, "os" to os, "version" to version,
            "clientEpoch" to clientEpoch,
        )
        // URI building, sending and body parsing all sit inside the try, so a malformed apiBase
        // also ends as Unreachable.
        try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$apiBase/api/bug-report"))
                .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()
            val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
            val reportId = JsonText.string(resp.body(), "reportId")
            // A 2xx reply without reportId counts as rejected; for example, a 200 with an empty
            // body gives Rejected("HTTP 200").
            if (resp.statusCode() in 200..299 && reportId != null) ReportResult.ReportOk(reportId)
            else ReportResult.ReportRejected(rejection(resp))
        } catch (e: Exception) {
            PlatformLog.w("BugReportApiClient", "问题反馈提交失败: ${e.message}")
            ReportResult.ReportUnreachable
        }
    }

    suspend fun uploadAttachment(apiBase: String, reportId: String, file: File): AttachResult = withContext(Dispatchers.IO) {
        try {
            // The report id is URL-encoded before it goes into the path. If the file is missing,
            // BodyPublishers.ofFile throws inside the try and the result is AttachUnreachable.
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$apiBase/api/bug-report/${URLEncoder.encode(reportId, Charsets.UTF_8)}/attachment"))
                .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .header("Content-Type", "image/png")
                .POST(HttpRequest.BodyPublishers.ofFile(file.toPath()))
                .build()
            val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Any 2xx status counts as uploaded; the body is only read to build a rejection
            // message.
            if (resp.statusCode() in 200..299) AttachResult.AttachUploaded else AttachResult.AttachRejected(rejection(resp))
        } catch (e: Exception) {
            PlatformLog.w("BugReportApiClient", "截图上传失败: ${e.message}")
            AttachResult.AttachUnreachable
        }
    }

    /**
     * A non-blank "message" field from the body is used when present; otherwise a 503, for
     * example, gives "HTTP 503".
     */
    private fun rejection(resp: HttpResponse<String>): String =
        JsonText.string(resp.body(), "message")?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.statusCode()}"
}
