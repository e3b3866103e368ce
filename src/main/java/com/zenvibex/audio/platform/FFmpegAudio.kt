/*
 * Thin wrappers around the ffmpeg executable for this package. probe parses duration and sample
 * rate from the banner ffmpeg prints, decode reads raw audio from stdout into memory, and run
 * executes a conversion command. Each call resolves the executable again and reports failures as
 * IllegalStateException.
 */
package com.zenvibex.audio.platform

import java.io.File

/** 本包共用的 ffmpeg 调用：读取时长与采样率，整段解码为原始 PCM，运行一条转换命令。 */
internal object FFmpegAudio {
    class Probe(val durationMs: Long, val sampleRate: Int)

    /**
     * Hours, minutes and seconds with a fraction; 00:03:25.48 gives 205.48 s, or 205480 ms.
     */
    private val DURATION = Regex("""Duration: (\d+):(\d+):(\d+(?:\.\d+)?)""")
    /**
     * Lazy match within one line: the first number followed by " Hz" after the first "Audio:".
     */
    private val AUDIO_RATE = Regex("""Audio: .*?(\d+) Hz""")

    fun ffmpeg(): String = FFmpegResolver.find() ?: throw IllegalStateException("未找到 ffmpeg")

    /** `ffmpeg -i` 的信息；文件不存在或没有音频流时抛出。 */
    fun probe(path: String): Probe {
        /**
         * With no output file given, ffmpeg exits with an error; the exit code is ignored and only
         * the printed text is parsed.
         */
        val text = ProcessBuilder(ffmpeg(), "-hide_banner", "-nostdin", "-i", path)
            .redirectErrorStream(true).start()
            .let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor() } }
        val rate = AUDIO_RATE.find(text)?.groupValues?.get(1)?.toInt()
        val d = DURATION.find(text)?.groupValues
        if (rate == null || d == null) throw IllegalStateException("无法读取音频：${File(path).name}")
        val seconds = d[1].toLong() * 3600 + d[2].toLong() * 60 + d[3].toDouble()
        return Probe((seconds * 1000).toLong(), rate)
    }

    /** 把 path 的音频整段解码到内存；outArgs 给出输出格式（如 `-f f32le -ac 1`）。 */
    fun decode(path: String, vararg outArgs: String): ByteArray {
        // stderr is discarded, so a failure reports only the file name.
        val p = ProcessBuilder(listOf(ffmpeg(), "-v", "error", "-nostdin", "-i", path, "-vn") + outArgs + "pipe:1")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val bytes = p.inputStream.use { it.readBytes() }
        if (p.waitFor() != 0) throw IllegalStateException("音频解码失败：${File(path).name}")
        return bytes
    }

    /** 运行一条 ffmpeg 命令；失败时抛出，消息为 ffmpeg 输出的最后一行。 */
    fun run(vararg args: String) {
        val p = ProcessBuilder(listOf(ffmpeg(), "-hide_banner", "-nostdin", "-v", "error", "-y") + args)
            .redirectErrorStream(true).start()
        val text = p.inputStream.bufferedReader().readText()
        // The message is the last line of the merged output, or a generic text when nothing was
        // printed.
        if (p.waitFor() != 0) throw IllegalStateException(text.trim().lines().lastOrNull().orEmpty().ifBlank { "ffmpeg 失败" })
    }
}
