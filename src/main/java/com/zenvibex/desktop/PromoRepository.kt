/*
 * Fetches promotional items for a platform over HTTP and turns the response body into PromoInfo
 * records. fetchPromos sends the blocking request on the IO dispatcher and passes the body to
 * parsePromos, which reads flat JSON objects field by field through JsonFields. Non-200 responses
 * and thrown exceptions both yield an empty list.
 */
package com.zenvibex.desktop

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.desktop.JsonFields.extractField
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PromoRepository {

    data class PromoInfo(
        val id: String,
        val title: String,
        val desc: String,
        val iconUrl: String,
        val targetUrl: String
    )

    private const val TIMEOUT_SECONDS = 20L
    private const val HTTP_OK_STATUS = 200

    suspend fun fetchPromos(baseUrl: String, platform: String = "desktop"): List<PromoInfo> {
        return withContext(Dispatchers.IO) {
            try {
                val request = HttpRequest.newBuilder()
                    .uri(URI.create("$baseUrl/api/marketing/promo?platform=$platform"))
                    .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .GET()
                    .build()

                val response = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
                // Other 2xx codes are also treated as failure, and the body is not parsed.
                if (response.statusCode() != HTTP_OK_STATUS) return@withContext emptyList()

                parsePromos(response.body())
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    fun parsePromos(json: String): List<PromoInfo> {
        val promos = mutableListOf<PromoInfo>()
        // Matches only brace pairs with no braces inside, so a nested object is never matched
        // whole.
        val itemRegex = Regex("\\{[^{}]*}")
        itemRegex.findAll(json).forEach { match ->
            val id = extractField(match.value, "id") ?: return@forEach
            val targetUrl = extractField(match.value, "targetUrl") ?: return@forEach
            val title = extractField(match.value, "title") ?: ""
            val desc = extractField(match.value, "desc") ?: ""
            val iconUrl = extractField(match.value, "iconUrl") ?: ""
            promos.add(PromoInfo(id, title, desc, iconUrl, targetUrl))
        }
        return promos
    }
}
