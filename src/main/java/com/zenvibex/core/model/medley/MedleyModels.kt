/*
 * Data for saved medleys: a sequence holds ordered segments, and each segment cuts a time range
 * out of one audio file.
 */
package com.zenvibex.core.model.medley

/**
 * 串烧中的一段：取自 [filePath] 的 [cutInPointMs]..[cutOutPointMs]；energy（0..1）与 bpm 供编排器排序，
 * enabled 为 false 的段不参与编排与导出。
 */
data class MedleySegment(
    val id: String,
    val filePath: String,
    val title: String,
    val cutInPointMs: Long,
    val cutOutPointMs: Long,
    val energy: Float = 0f,
    val bpm: Float = 0f,
    val enabled: Boolean = true,
) {
    /**
     * Example: cut-in 30000 and cut-out 45000 give 15000 ms.
     */
    val durationMs: Long get() = cutOutPointMs - cutInPointMs
}

/** 一个保存的串烧：~/.zenvibex/medleys/<id>.medley。 */
data class MedleySequence(
    val id: String,
    val name: String,
    val segments: List<MedleySegment>,
    val createdAt: Long,
)
