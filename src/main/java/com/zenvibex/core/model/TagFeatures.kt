/*
 * Turns song features into up to four tags: a speed tag, an energy tag, then genre and mood when
 * not blank. Duplicates collapse; e.g. bpm 128, energy 0.5, genre 流行 and a blank mood give [快歌,
 * 流行].
 */
package com.zenvibex.core.model

/** 自动标注用的歌曲特征。 */
data class TagFeatures(
    val bpm: Float,
    val energy: Float,
    val beatClarity: Float,
    val mood: String,
    val genre: String,
)

/** 特征 → 标签规则：速度（快歌/慢歌）、能量（高能/舒缓）、曲风、情绪。 */
object TagRuleMapper {
    data class Tag(val label: String)

    fun mapToTags(f: TagFeatures): List<Tag> = listOfNotNull(
        when {
            f.bpm >= 120f -> "快歌"
            /**
             * A bpm of 0 falls outside 1..90 and gets no speed tag, as do values between 90 and
             * 120.
             */
            f.bpm in 1f..90f -> "慢歌"
            else -> null
        },
        when {
            f.energy >= 0.65f -> "高能"
            f.energy <= 0.35f -> "舒缓"
            else -> null
        },
        f.genre.takeIf { it.isNotBlank() },
        f.mood.takeIf { it.isNotBlank() },
    ).distinct().map { Tag(it) }
}
