/*
 * Defines the vocal separation contract and its factory, which builds an OnnxVocalSeparator. It
 * also maps a song path to two output files under .zenvibex/separated in the user's home
 * directory. Outputs are keyed only by the file name without extension, so same-named songs in
 * different folders map to the same files.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** 人声分离结果：人声与伴奏文件路径，以及人声占比（低于阈值视为纯音乐）。 */
data class SeparationResult(val vocalsPath: String, val accompanimentPath: String, val vocalRatio: Float)

/** 人声/伴奏分离器；每个实例一次只分离一首。 */
interface VocalSeparator {
    /** 当前分离进度 0..1。 */
    val progress: StateFlow<Float>

    suspend fun prepare(modelsDir: String)

    /** 分离 [path]，产物写到 [SeparationFileResult] 的位置。 */
    suspend fun separate(path: String): SeparationResult

    fun release()

    companion object {
        fun create(): VocalSeparator = createVocalSeparator()
    }
}

fun createVocalSeparator(): VocalSeparator = OnnxVocalSeparator()

/** 演唱台上的分离进度。 */
sealed class SeparationProgress {
    object Idle : SeparationProgress()
    data class Running(val percent: Int) : SeparationProgress()
}

/**
 * 分离产物：~/.zenvibex/separated/<歌名>_vocals.kbx 与 <歌名>_accompaniment.kbx（按文件名去扩展名索引）。
 * 文件内容为 WAV。
 */
object SeparationFileResult {
    /**
     * Uses the working directory when user.home is unset.
     */
    private fun dir() = File(System.getProperty("user.home") ?: ".", ".zenvibex/separated")

    /** [path] 的（人声, 伴奏）产物文件，不论是否存在。 */
    fun filesFor(path: String): Pair<File, File> {
        val stem = File(path).nameWithoutExtension
        return File(dir(), "${stem}_vocals.kbx") to File(dir(), "${stem}_accompaniment.kbx")
    }

    /** 两个产物都在且非空时返回（人声路径, 伴奏路径）。 */
    fun findExisting(path: String): Pair<String, String>? {
        val (vocals, accomp) = filesFor(path)
        // File.length() is 0 for a missing file, so this one check rejects both absent and empty
        // outputs.
        return if (vocals.length() > 0 && accomp.length() > 0) vocals.absolutePath to accomp.absolutePath else null
    }

    /** 已分离好的歌名。 */
    fun listSeparated(): List<String> =
        dir().listFiles { f -> f.name.endsWith("_vocals.kbx") }.orEmpty()
            .map { it.name.removeSuffix("_vocals.kbx") }
            .filter { findExisting(it) != null }
            .sorted()

    /** 删除 [path] 的产物，返回删掉的文件数。 */
    fun cleanUp(path: String): Int = filesFor(path).toList().count { it.delete() }
}
