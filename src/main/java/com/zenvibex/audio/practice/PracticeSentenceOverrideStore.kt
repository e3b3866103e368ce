/*
 * Keeps hand-edited sentence splits per song as one JSON file, stamped with the word count of the
 * lyric they were cut from. save rewrites the whole file; load returns the list only while the
 * caller passes that same word count.
 */
package com.zenvibex.audio.practice

import com.zenvibex.util.JsonText
import java.io.File

/**
 * 手动改过的分句：`~/.zenvibex/practice/overrides/<歌名>.json`。记下当时的逐字歌词字数；
 * 歌词重新识别后字数变了，旧的分句作废（load 返回 null，回到自动分句）。
 */
class PracticeSentenceOverrideStore {
    private fun file(stem: String) = File(PracticeScoreStore.defaultDir(), "overrides/${sanitizePracticeFileName(stem)}.json")

    fun load(stem: String, wordCount: Int): List<PracticeSentence>? = runCatching {
        val text = file(stem).takeIf { it.isFile }?.readText() ?: return null
        if (JsonText.int(text, "wordCount") != wordCount) return null
        // A sentence missing any field throws at `!!`. runCatching turns that into null, and it
        // does the same for an unreadable file; an empty list also becomes null.
        JsonText.objects(text).map {
            PracticeSentence(
                JsonText.int(it, "index")!!, JsonText.string(it, "text")!!,
                JsonText.long(it, "startMs")!!, JsonText.long(it, "endMs")!!,
            )
        }.ifEmpty { null }
    }.getOrNull()

    fun save(stem: String, sentences: List<PracticeSentence>, wordCount: Int) {
        val f = file(stem)
        f.parentFile.mkdirs()
        f.writeText(sentences.joinToString(",", "{\"wordCount\":$wordCount,\"sentences\":[", "]}") {
            JsonText.obj("index" to it.index, "text" to it.text, "startMs" to it.startMs, "endMs" to it.endMs)
        })
    }
}
