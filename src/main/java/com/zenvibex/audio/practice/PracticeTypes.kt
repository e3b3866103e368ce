/*
 * Holds the plain data shared across practice code: sentences, scored takes, the stage and
 * listen-mode enums and the session summary. It also holds the engine snapshot restored on exit
 * and the config that startSession takes. The file-name cleaner used for every practice file on
 * disk is defined here too.
 */
package com.zenvibex.audio.practice

/** 一个练习句段：下标、显示文本与在原曲中的区间（毫秒，结束不含）。 */
data class PracticeSentence(val index: Int, val text: String, val startMs: Long, val endMs: Long)

/**
 * 一次跟唱录音的成绩（0–100）。takePath 是录音 WAV；offsetMs 是录音里对应句首的位置（含预备段与对齐偏移）。
 */
data class PracticeAttempt(
    val sentenceIndex: Int,
    val total: Float,
    val pitch: Float,
    val rhythm: Float,
    val takePath: String,
    val offsetMs: Long,
    val at: Long,
)

/** 跟唱会话的阶段。 */
enum class PracticeStage { IDLE, LOADING, READY, DEMO, RECORDING, SCORING, RESULT, PLAYBACK }

/** 录音时耳机里听到的：纯伴奏，或伴奏加轻声的原唱引导。 */
enum class PracticeListenMode(val label: String) {
    /**
     * label is the text shown for each mode; the controller only checks the enum value when it
     * sets the guide gain.
     */
    ACCOMPANIMENT("只听伴奏"),
    WITH_GUIDE("伴奏 + 原唱引导"),
}

/** 会话小结：练过几句、共几句、各句最佳分的平均。 */
data class PracticeSessionResult(val songName: String, val practised: Int, val total: Int, val average: Float)

/** 进入练习前的引擎参数，退出时原样恢复。 */
data class EngineSnapshot(val vocalGain: Float, val accompGain: Float, val volume: Float, val pitch: Float, val speed: Float)

/** 开始一次会话所需的一切；referencePcm44k 是参考人声（44.1 kHz 单声道）。 */
class PracticeSessionConfig(
    val songName: String,
    val sentences: List<PracticeSentence>,
    val referencePcm44k: FloatArray,
    val semitones: Float,
    val tempo: Float,
    val snapshot: EngineSnapshot,
)

/** 练习产物的文件名：去掉 `\/:*?"<>|` 与控制字符（换成 _），去首尾空白，最长 80 字，空则「未命名」。 */
fun sanitizePracticeFileName(name: String): String =
    name.map { if (it in "\\/:*?\"<>|" || it.isISOControl()) '_' else it }
        .joinToString("").trim().take(80).ifEmpty { "未命名" }
