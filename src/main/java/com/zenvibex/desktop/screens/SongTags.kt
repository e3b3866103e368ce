/*
 * Holds automatic and custom tags; allTags concatenates them, autos first, duplicates kept.
 */
package com.zenvibex.desktop.screens

/** 标签数据 */
data class SongTags(
    val autoTags: List<String> = emptyList(),
    val customTags: List<String> = emptyList()
) {
    val allTags: List<String> get() = autoTags + customTags
}
