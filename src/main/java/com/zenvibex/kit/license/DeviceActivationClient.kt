/*
 * Turns the configured buy-page address into an API root, and posts an activation code with a
 * device id to that root to get a license key issued. The suspend call runs the blocking HTTP send
 * on Dispatchers.IO. It returns only a non-blank key and throws in every other case.
 */
package com.zenvibex.kit.license

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.util.JsonText
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 设备激活客户端：用激活码向服务端申请本设备的许可。 */
object DeviceActivationClient {

    /** 由购买页地址得出接口根：`scheme://host[:port]`；无法解析时 null。 */
    fun apiBaseFromBuyUrl(url: String): String? = runCatching {
        // The URI constructor throws on malformed input. runCatching turns that into null.
        val uri = URI(url.trim())
        val scheme = uri.scheme ?: return null
        val host = uri.host ?: return null
        // uri.port is -1 when no port is written. Any path, such as /buy, and any query are
        // dropped, so only the origin is left.
        if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
    }.getOrNull()

    /**
     * POST <api>/api/license/issue-key {deviceId, activationCode}：200 → 服务端签发的 licenseKey；
     * 其余状态抛 IllegalStateException(服务端 message)，网络异常原样抛出。
     */
    suspend fun fetchIssuedKey(deviceId: String, activationCode: String): String = withContext(Dispatchers.IO) {
        // A missing server setting and an address that cannot be parsed both end in this
        // exception.
        val apiBase = BuyUrlConfig.resolve()?.let(::apiBaseFromBuyUrl)
            ?: throw IllegalStateException("当前未配置服务地址，无法激活")
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$apiBase/api/license/issue-key"))
            .timeout(Duration.ofSeconds(20))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(JsonText.obj("deviceId" to deviceId, "activationCode" to activationCode)))
            .build()
        // This is a blocking send. Connection failures and the 20-second request timeout surface
        // as exceptions to the caller.
        val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
        val body = resp.body()
        if (resp.statusCode() != 200) {
            // Example: a 403 response with no "message" field becomes "HTTP 403".
            throw IllegalStateException(JsonText.string(body, "message") ?: "HTTP ${resp.statusCode()}")
        }
        // A 200 response whose licenseKey is missing or blank is still treated as a failure.
        JsonText.string(body, "licenseKey")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("服务端未返回许可")
    }
}
