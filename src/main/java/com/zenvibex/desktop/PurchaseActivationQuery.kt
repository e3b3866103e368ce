package com.zenvibex.desktop

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.util.JsonText
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按订单查激活码（补激活兜底）：POST <api>/api/license/query-by-order {orderId, email}。
 * 200 → activationCode；未发卡、未配置服务地址或网络失败 → null。
 */
suspend fun queryActivationCodeByPurchase(orderId: String, contactEmail: String): String? = withContext(Dispatchers.IO) {
    val apiBase = BuyUrlConfig.resolve()?.let(DeviceActivationClient::apiBaseFromBuyUrl) ?: return@withContext null
    runCatching {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$apiBase/api/license/query-by-order"))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(JsonText.obj("orderId" to orderId, "email" to contactEmail)))
            .build()
        val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() == 200) JsonText.string(resp.body(), "activationCode")?.takeIf { it.isNotBlank() } else null
    }.getOrNull()
}
