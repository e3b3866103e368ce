/*
 * Fetches the TagAnalyzer from the Koin root scope on every call and tags the given YouTube id.
 */
package com.zenvibex.desktop

import org.koin.core.Koin

/** 自动分析标签动作，从 DI 获取 TagAnalyzer 并执行打标。 */
class AnalyzeTagsAction(private val koin: Koin) {
    suspend operator fun invoke(youtubeId: String) {
        val tagAnalyzer = koin.scopeRegistry.rootScope.get<TagAnalyzer>()
        tagAnalyzer.analyzeAndTag(youtubeId)
    }
}
