package com.zenvibex.core.model

/** 波形上的一个切割点；positionMs 为距开头的毫秒数。 */
data class CutPoint(
    val id: String,
    val positionMs: Long,
    val isVocal: Boolean = false,
    val isUserAdjusted: Boolean = false,
)
