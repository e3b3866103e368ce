/*
 * Turns a song's separated vocal track into word-timed lyrics and keeps the playlist in step with
 * files the user opens. loadLyrics waits for vocal separation, then, under a per-song deduplicated
 * run, recognizes the vocals, writes the result as a .qrc file and parses that file into the
 * shared lyric and word-line states. The qrc file on disk is the hand-off between recognition and
 * parsing. The other two functions append new files to the shared playlist, queue each one on the
 * backfill state and pick the current file.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.QrcParser
import com.zenvibex.audio.lyric.QrcWriter
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.platform.LyricRecognizer
import com.zenvibex.desktop.BackfillState
import com.zenvibex.desktop.Deduplicator
import com.zenvibex.desktop.StatusHolder
import com.zenvibex.desktop.LanguageDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import java.io.File

suspend fun loadLyrics(
    backfill: BackfillState,
    songPath: String,
    baseDir: String,
    songFile: File,
    error: MutableState<String>,
    lyricResult: MutableState<LyricResult?>,
    qrcParser: QrcParser,
    wordLines: MutableState<List<WordLine>?>,
    loading: MutableState<Boolean>,
    lyricRecognizer: LyricRecognizer,
) {
    try {
        // The path returned here is the input to both recognition passes below.
        val vocalPath = waitForSeparation(backfill, songPath)
        val qrcFile = File(File(baseDir, ".zenvibex/lyrics"), "${songFile.nameWithoutExtension}.qrc")

        // Runs are keyed by songPath; if the qrc file already has bytes, shouldSkip yields
        // Cancelled and that file is parsed instead of recognizing again.
        val outcome = Deduplicator.runDeduplicated(
            key = songPath,
            shouldSkip = { qrcFile.isNonEmptyFile() },
            block = {
                val projectDir = File(baseDir, ".zenvibex/models")
                val recognizerDir = projectDir.absolutePath
                val languageHint = LanguageDetector.detectLanguage(songPath)
                val lang = backfill.withModelLock {
                    // Only model preparation holds the model lock; recognize runs outside it.
                    lyricRecognizer.detectAndPrepare(recognizerDir, vocalPath, languageHint)
                }
                var result = lyricRecognizer.recognize(vocalPath)
                if (result.size < 8) {
                    // 兜底：换另一种语言模型再识别一次，取结果较多者；模型准备在独占区内进行
                    val fallback = if (lang == "zh") "en" else "zh"
                    backfill.withModelLock { lyricRecognizer.prepare(recognizerDir, fallback) }
                    val alt = lyricRecognizer.recognize(vocalPath)
                    if (alt.size > result.size) result = alt
                }
                if (result.isNotEmpty()) {
                    val lyricsDir = File(baseDir, ".zenvibex/lyrics")
                    lyricsDir.mkdirs()
                    // The file is written only for a non-empty result, so shouldSkip never treats
                    // an empty file as finished lyrics.
                    qrcFile.writeText(QrcWriter.write(result))
                }
                result
            },
        )
        when (outcome) {
            Deduplicator.Outcome.Cancelled -> {
                // This branch reads the file without checking it exists; a read failure lands in
                // the catch below.
                val text = qrcFile.readText()
                lyricResult.value = qrcParser.parse(text)
                wordLines.value = qrcParser.parseWordLines(text)
            }
            is Deduplicator.Outcome.Executed -> {
                if (outcome.value.isEmpty()) {
                    // 空结果不残留 qrc 文件
                    if (qrcFile.isFile) qrcFile.delete()
                    // Setting error here leaves lyricResult and wordLines as they were.
                    error.value = "未能识别出歌词：该曲目可能是纯伴奏/人声过少，或两种语言模型均无法识别。可确认演唱台已完成人声分离后重试"
                } else {
                    val text = qrcFile.readText()
                    lyricResult.value = qrcParser.parse(text)
                    wordLines.value = qrcParser.parseWordLines(text)
                }
            }
        }
    } catch (e: Exception) {
        error.value = "歌词识别失败: ${e.message}"
    } finally {
        // Runs on success, failure and skip alike, so the loading flag is always cleared.
        loading.value = false
    }
}

private fun File.isNonEmptyFile() = isFile && length() > 0

internal suspend fun addNewFiles(
    playlist: SnapshotStateList<File>,
    file: File,
    onCurrentFileChanged: (File) -> Unit,
    backfill: BackfillState,
    playlistState: PlaylistWindowState,
) {
    val newFiles = withContext(Dispatchers.IO) {
        val dir = file.parentFile
        // Without a usable parent folder, only the opened file itself is added.
        if (dir != null && dir.isDirectory) MediaFiles.scanDirectory(dir) else listOf(file)
    }
    val existingPaths = playlist.map { it.absolutePath }.toSet()
    // The opened file goes first, duplicates by absolute path are dropped, and anything already in
    // the playlist is removed.
    val allFiles = (listOf(file) + newFiles).distinctBy { it.absolutePath }.filter { it.absolutePath !in existingPaths }
    if (allFiles.isNotEmpty()) {
        // The size before appending is the index of the first added file.
        val firstNew = playlist.size
        playlist.addAll(allFiles)
        allFiles.forEach { backfill.enqueue(it.absolutePath) }
        // The current file is only changed when nothing is selected yet.
        if (playlistState.currentIndex < 0) {
            playlistState.currentIndex = firstNew
            onCurrentFileChanged(playlist[playlistState.currentIndex])
        }
    }
}

internal fun pickedPathCollector(
    playlist: SnapshotStateList<File>,
    backfill: BackfillState,
    onCurrentFileChanged: (File) -> Unit,
    playlistState: PlaylistWindowState,
    selectionState: PlaylistWindowState,
): FlowCollector<String?> = FlowCollector { pathStr ->
    if (pathStr.isNullOrEmpty()) return@FlowCollector
    val pickedFile = File(pathStr)
    if (!pickedFile.isFile) return@FlowCollector
    val existingPaths = playlist.map { it.absolutePath }.toSet()
    // A path already in the playlist is not added or queued again, but it is still selected below.
    if (pickedFile.absolutePath !in existingPaths) {
        playlist.add(pickedFile)
        backfill.enqueue(pickedFile.absolutePath)
    }
    // If no match is found, coerceAtLeast turns -1 into index 0.
    selectionState.currentIndex = playlist.indexOfFirst { it.absolutePath == pickedFile.absolutePath }.coerceAtLeast(0)
    onCurrentFileChanged(playlist[selectionState.currentIndex])
    playlistState.saveToDisk()
    // Clearing the request marks this picked path as handled.
    StatusHolder.openRequest.value = null
}
