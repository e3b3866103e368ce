/*
 * Backs the song cutter. It decodes a file to mono float samples, finds silences and turns
 * interior ones into cut points, builds normalised waveform peaks, and exports time ranges as MP3,
 * WAV or MP4. Nearly every path runs ffmpeg as a child process; only WAV/AIFF decoding and WAV
 * export fall back to Java Sound when ffmpeg cannot run. analyze chains decode, SilenceDetector
 * and peaksOf, while the exports go through ffmpegCut.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.MediaKind
import com.zenvibex.core.model.WaveformPeaks
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一段静音：起止与中点（毫秒）。 */
data class SilentSegment(val startMs: Long, val endMs: Long, val midMs: Long)

/**
 * 歌曲分割的音频后端：解码、波形峰值、静音切点与按段导出。
 * 全部经 ffmpeg；没有 ffmpeg 时 WAV/AIFF 改用 Java Sound 解码与切片。
 */
object CutterAudio {

    /** 源文件信息：时长、原采样率、声道数、编码名（未知为 null）、是否视频容器。 */
    data class AudioMeta(
        val durationMs: Long,
        val sampleRate: Int,
        val channels: Int,
        val codec: String?,
        val isVideo: Boolean,
    )

    /**
     * Everything the cutter needs from a single decode: cut points, silences, metadata and peaks.
     */
    data class Analysis(
        val cutPoints: List<CutPoint>,
        val durationMs: Long,
        val silentSegments: List<SilentSegment>,
        val meta: AudioMeta,
        val peaks: WaveformPeaks,
    )

    /**
     * Mono float samples at rate Hz, together with the source metadata.
     */
    private class Decoded(val pcm: FloatArray, val rate: Int, val meta: AudioMeta)

    // 分析用单声道 8 kHz；波形每秒 100 个峰值。
    private const val DECODE_RATE = 8_000
    /**
     * At 8 kHz this makes each peak window 80 samples, or 10 ms.
     */
    private const val PEAKS_PER_SECOND = 100
    private val JAVA_SOUND_EXTENSIONS = setOf("wav", "aiff", "aif")

    /**
     * Evaluated once per process: ffmpeg must be found and `-version` must exit 0. Output is read
     * fully first so a full pipe cannot block the process.
     */
    private val ffmpegWorks: Boolean by lazy {
        val exe = FFmpegResolver.find() ?: return@lazy false
        runCatching {
            val p = ProcessBuilder(exe, "-version").redirectErrorStream(true).start()
            p.inputStream.readAllBytes()
            p.waitFor() == 0
        }.getOrDefault(false)
    }

    /** 能否找到并运行 ffmpeg（结果缓存）。 */
    fun isFfmpegAvailable(): Boolean = ffmpegWorks

    /** 按扩展名判断是否视频容器。 */
    fun isVideoContainer(path: String): Boolean = MediaKind.fromPath(path) == MediaKind.VIDEO

    /** 解码并分析：波形峰值、静音段，以及两侧都有声音的静音段中点作为切点。 */
    suspend fun analyze(path: String, sensitivity: SilenceDetector.Sensitivity): Analysis = withContext(Dispatchers.IO) {
        val decoded = decode(path)
        val durationMs = decoded.meta.durationMs
        // A silence that starts at 0 or reaches durationMs yields no cut, while an interior one,
        // such as 61000..62000 ms in a 180 s track, yields a cut at its midMs with a random id.
        val segments = SilenceDetector.detect(decoded.pcm, decoded.rate, sensitivity)
        // 开头和结尾的静音不产生切点。
        val cuts = segments.filter { it.startMs > 0 && it.endMs < durationMs }
            .map { CutPoint(UUID.randomUUID().toString(), it.midMs) }
        // Peaks come from the same mono decode as the silences, so both share one time base.
        Analysis(cuts, durationMs, segments, decoded.meta, peaksOf(decoded.pcm, decoded.rate))
    }

    /** 导出 MP3：MP3 源流复制，其它源以 libmp3lame 重编码。 */
    fun exportSegmentToMp3(src: String, startMs: Long, endMs: Long, out: String) {
        // MP3 sources are stream-copied without re-encoding; anything else is re-encoded at LAME
        // quality 2.
        val codec = if (File(src).extension.equals("mp3", ignoreCase = true)) arrayOf("-c:a", "copy")
        else arrayOf("-c:a", "libmp3lame", "-q:a", "2")
        ffmpegCut(src, startMs, endMs, out, "-vn", *codec)
    }

    /** 导出 WAV：44.1 kHz 立体声 16-bit；无 ffmpeg 时用 Java Sound 按原格式切片。 */
    fun exportSegmentToWav(src: String, startMs: Long, endMs: Long, out: String) {
        // Without ffmpeg the slice keeps the source's own format, not 44.1 kHz stereo.
        if (!isFfmpegAvailable()) return javaSoundSlice(src, startMs, endMs, out)
        ffmpegCut(src, startMs, endMs, out, "-vn", "-c:a", "pcm_s16le", "-ar", "44100", "-ac", "2")
    }

    /** 导出 MP4：全部流复制。 */
    fun exportSegmentToMp4(src: String, startMs: Long, endMs: Long, out: String) =
        ffmpegCut(src, startMs, endMs, out, "-map", "0", "-c", "copy")

    /** 从视频中取音轨导出 MP3。 */
    fun exportSegmentFromVideoToMp3(src: String, startMs: Long, endMs: Long, out: String) =
        ffmpegCut(src, startMs, endMs, out, "-vn", "-c:a", "libmp3lame", "-q:a", "2")

    /** 用 ffmpeg 截取 [startMs, endMs) 写到 [out]；失败时以 ffmpeg 的错误输出抛出。 */
    internal fun ffmpegCut(src: String, startMs: Long, endMs: Long, out: String, vararg codec: String) {
        // -ss and -to sit before -i, so they apply to the input; -y overwrites out, and -nostdin
        // stops ffmpeg from reading the console.
        val cmd = listOf(ffmpeg(), "-hide_banner", "-nostdin", "-loglevel", "error", "-y",
            "-ss", seconds(startMs), "-to", seconds(endMs), "-i", src) + codec + out
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // stdout and stderr are merged and read to the end before waitFor, so ffmpeg cannot stall
        // on a full pipe, and that text becomes the error message.
        val log = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IOException(log.trim().ifEmpty { "ffmpeg 退出码 ${p.exitValue()}" })
    }

    /**
     * Throws IOException when ffmpeg is missing or failed the -version check, so callers need not
     * check first.
     */
    private fun ffmpeg(): String =
        FFmpegResolver.find()?.takeIf { isFfmpegAvailable() } ?: throw IOException("未检测到 ffmpeg")

    /**
     * Locale.ROOT forces '.' as the decimal separator; 1500 ms becomes "1.500".
     */
    private fun seconds(ms: Long) = "%.3f".format(Locale.ROOT, ms / 1000.0)

    private fun decode(path: String): Decoded {
        if (!File(path).isFile) throw IOException("文件不存在：$path")
        // Java Sound is used only when ffmpeg cannot run and the extension is wav, aiff or aif;
        // any other file still reaches ffmpeg() and fails there.
        if (!isFfmpegAvailable() && File(path).extension.lowercase() in JAVA_SOUND_EXTENSIONS) {
            return decodeWithJavaSound(path)
        }
        // Mono 8 kHz 32-bit little-endian floats on stdout, with video dropped.
        val p = ProcessBuilder(ffmpeg(), "-hide_banner", "-nostdin", "-nostats", "-i", path,
            "-vn", "-ac", "1", "-ar", DECODE_RATE.toString(), "-f", "f32le", "pipe:1").start()
        // stderr 另起线程读，免得管道写满后 ffmpeg 卡住。
        var log = ""
        // stderr is kept because it holds both the error text and the input stream description
        // parsed below.
        val logReader = thread { log = p.errorStream.bufferedReader().readText() }
        val bytes = p.inputStream.readAllBytes()
        logReader.join()
        // The last stderr line becomes the message.
        if (p.waitFor() != 0) throw IOException(log.trim().lines().last())
        val floats = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        // Ten seconds of audio is 320000 bytes, or 80000 floats; a trailing partial float is left
        // out of the buffer view.
        val pcm = FloatArray(floats.remaining()).also { floats.get(it) }
        if (pcm.isEmpty()) throw IOException("文件中没有音频")
        // 第一条 Audio 流信息属于输入，如 "Audio: mp3, 44100 Hz, stereo, fltp"。
        val info = Regex("""Audio: (\w+)[^,\n]*, (\d+) Hz, ([^,\n]+)""").find(log)?.groupValues
        val layout = info?.get(3).orEmpty()
        // Channels from the layout: mono gives 1 and stereo 2; otherwise the leading number plus
        // the number after the dot, so "5.1(side)" gives 6. Anything unparsable gives 0.
        val channels = when {
            layout.startsWith("mono") -> 1
            layout.startsWith("stereo") -> 2
            else -> Regex("""^(\d+)(?:\.(\d+))?""").find(layout)?.groupValues
                ?.let { it[1].toInt() + (it[2].toIntOrNull() ?: 0) } ?: 0
        }
        // Duration is derived from the decoded sample count, so 80000 samples / 8000 gives 10000
        // ms. The original rate and codec come from the log and are 0 and null when not found.
        val meta = AudioMeta(pcm.size * 1000L / DECODE_RATE, info?.get(2)?.toInt() ?: 0, channels, info?.get(1), isVideoContainer(path))
        return Decoded(pcm, DECODE_RATE, meta)
    }

    private fun decodeWithJavaSound(path: String): Decoded {
        AudioSystem.getAudioInputStream(File(path)).use { src ->
            val format = src.format
            val ch = format.channels
            val rate = format.sampleRate.toInt()
            // Converts the source to signed 16-bit little-endian at its own rate and channel count
            // before mixing.
            val bytes = AudioSystem.getAudioInputStream(AudioFormat(format.sampleRate, 16, ch, true, false), src)
                .use { it.readAllBytes() }
            // 16-bit 小端各声道取平均，混成单声道。
            val pcm = FloatArray(bytes.size / (2 * ch)) { frame ->
                var sum = 0f
                for (c in 0 until ch) {
                    // Byte offset of channel c within the frame; stereo frame 3, channel 1 gives
                    // (3·2 + 1)·2 = 14. The low byte is masked and the high byte carries the sign
                    // through toShort.
                    val o = (frame * ch + c) * 2
                    sum += ((bytes[o].toInt() and 0xff) or (bytes[o + 1].toInt() shl 8)).toShort() / 32768f
                }
                sum / ch
            }
            if (pcm.isEmpty()) throw IOException("文件中没有音频")
            // isVideo is false because only audio extensions reach this path; codec is the Java
            // Sound encoding name.
            return Decoded(pcm, rate, AudioMeta(pcm.size * 1000L / rate, rate, ch, format.encoding.toString(), false))
        }
    }

    private fun javaSoundSlice(src: String, startMs: Long, endMs: Long, out: String) {
        AudioSystem.getAudioInputStream(File(src)).use { input ->
            val format = input.format
            // The start frame (startMs × frameRate / 1000, truncated) is multiplied by the frame
            // size. For example, 2500 ms at 44100 Hz stereo 16-bit is 110250 frames × 4 = 441000
            // bytes skipped; skipNBytes throws EOFException if that passes the end.
            input.skipNBytes((startMs * format.frameRate / 1000).toLong() * format.frameSize)
            // The frame count bounds the written stream to the segment length.
            val frames = ((endMs - startMs) * format.frameRate / 1000).toLong()
            AudioSystem.write(AudioInputStream(input, format, frames), AudioFileFormat.Type.WAVE, File(out))
        }
    }

    /** 每 10 ms 取绝对值最大者，再按全曲最大值归一到 0..1。 */
    private fun peaksOf(pcm: FloatArray, rate: Int): WaveformPeaks {
        // 8000 / 100 gives 80 samples; the window is kept at least 1 for rates under 100 Hz.
        val window = (rate / PEAKS_PER_SECOND).coerceAtLeast(1)
        // The window count is rounded up so a final partial window still gets a peak; 80001
        // samples give 1001 peaks.
        val peaks = FloatArray((pcm.size + window - 1) / window) { w ->
            var m = 0f
            for (i in w * window until min(pcm.size, (w + 1) * window)) m = max(m, abs(pcm[i]))
            m
        }
        val top = peaks.maxOrNull() ?: 0f
        // All-zero audio keeps its zeros instead of dividing by zero.
        if (top > 0f) for (i in peaks.indices) peaks[i] /= top
        return WaveformPeaks(peaks, pcm.size.toLong(), rate)
    }
}
