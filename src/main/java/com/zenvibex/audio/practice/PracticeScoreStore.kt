/*
 * Keeps practice attempts per song key in a JSON array file and recording takes in a per-key
 * folder, both under defaultDir. The key is passed through sanitizePracticeFileName. append reads
 * every saved attempt, adds the new one and rewrites the whole file. load, append and deleteFor
 * lock the store instance, so read-modify-write cycles through one store do not interleave.
 */
package com.zenvibex.audio.practice

import com.zenvibex.util.JsonText
import java.io.File

/**
 * 跟唱成绩与录音：`~/.zenvibex/practice/scores/<歌名>.json`（全部尝试，按时间先后）与
 * `takes/<歌名>/` 下的 WAV（每次录音一个文件）。
 */
class PracticeScoreStore {
    class Scores(val attempts: List<PracticeAttempt>)

    private fun scoreFile(key: String) = File(defaultDir(), "scores/${sanitizePracticeFileName(key)}.json")

    private fun takesDir(key: String) = File(defaultDir(), "takes/${sanitizePracticeFileName(key)}")

    /** 新录音的存放位置：第几句、何时录的。 */
    fun newTakeFile(key: String, sentenceIndex: Int, at: Long): File =
        File(takesDir(key), "s${sentenceIndex}_$at.wav").also { it.parentFile.mkdirs() }

    /** 读不到或读坏的记录都略过。 */
    @Synchronized
    fun load(key: String): Scores {
        val file = scoreFile(key)
        if (!file.isFile) return Scores(emptyList())
        // Each object text goes through parse; a record lacking sentenceIndex, total or takePath
        // is dropped.
        return Scores(JsonText.objects(file.readText()).mapNotNull(::parse))
    }

    @Synchronized
    fun append(key: String, attempt: PracticeAttempt) {
        // Dropped records are not written back, so an append also removes unreadable attempts from
        // the file.
        val all = load(key).attempts + attempt
        val file = scoreFile(key)
        file.parentFile.mkdirs()
        file.writeText(all.joinToString(",\n", "[\n", "\n]") {
            JsonText.obj(
                "sentenceIndex" to it.sentenceIndex, "total" to it.total, "pitch" to it.pitch, "rhythm" to it.rhythm,
                "takePath" to it.takePath, "offsetMs" to it.offsetMs, "at" to it.at,
            )
        })
    }

    /** 删歌时一并删掉它的成绩与录音。 */
    @Synchronized
    fun deleteFor(stem: String) {
        scoreFile(stem).delete()
        takesDir(stem).deleteRecursively()
    }

    private fun parse(json: String): PracticeAttempt? {
        // Takes the first match of a signed decimal, with an optional exponent, after the quoted
        // field name in the object text.
        fun num(field: String) = Regex("\"$field\"\\s*:\\s*(-?[0-9.]+(?:[eE]-?\\d+)?)").find(json)?.groupValues?.get(1)?.toFloatOrNull()
        return PracticeAttempt(
            sentenceIndex = JsonText.int(json, "sentenceIndex") ?: return null,
            total = num("total") ?: return null,
            pitch = num("pitch") ?: 0f,
            rhythm = num("rhythm") ?: 0f,
            takePath = JsonText.string(json, "takePath") ?: return null,
            offsetMs = JsonText.long(json, "offsetMs") ?: 0,
            at = JsonText.long(json, "at") ?: 0,
        )
    }

    companion object {
        /** 练习数据的根目录：~/.zenvibex/practice。 */
        fun defaultDir(): File = File(System.getProperty("user.home"), ".zenvibex/practice")
    }
}
