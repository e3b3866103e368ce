/*
 * Maps each promo from PromoRepository.fetchPromos to a PromotionInfo: title, desc and targetUrl
 * become name, tagline and demoUrl, and downloadUrl is always empty.
 */
package com.zenvibex.update

import com.zenvibex.desktop.PromoRepository

/** 「更多应用」卡片的一项。 */
data class PromotionInfo(val name: String, val tagline: String, val demoUrl: String, val downloadUrl: String)

/** 读推广列表：包装 [PromoRepository.fetchPromos]，失败为空列表。 */
object PromotionFetcher {
    suspend fun fetch(baseUrl: String): List<PromotionInfo> =
        PromoRepository.fetchPromos(baseUrl).map { PromotionInfo(it.title, it.desc, it.targetUrl, "") }
}
