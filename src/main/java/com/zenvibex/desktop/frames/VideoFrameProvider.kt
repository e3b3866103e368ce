/*
 * Turns a video file into Compose frames that follow a playback position supplied from outside.
 * Constructing the object starts a background loop right away. The loop probes the file once, then
 * keeps at most one ffmpeg child piping scaled raw frames. Each frame is stamped with a time
 * computed from the start position and the frame rate, converted to a bitmap and placed in a
 * shared ring. Callers push positions through updateFrame, which publishes the best ring frame,
 * while the loop reads the same volatile position to decide whether to seek, wait or restart.
 */
package com.zenvibex.desktop.frames

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.desktop.screens.MediaProbe
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * 视频帧提供器：用 `ffprobe` 探测视频元数据，再用一个常驻的 `ffmpeg` 进程从当前播放位置起
 * 顺序输出 BGRA 原始帧，转换成 `ImageBitmap` 后写入 3 槽位环形缓冲。
 *
 * 流程：
 *   1. ffmpeg 进程未运行时，以 `-ss` 从当前播放位置起新进程；进程退出，或播放位置与读取位置
 *      相差超过 500ms 时，销毁旧进程，下一轮重新启动。
 *   2. 读取位置领先播放位置超过预读窗口时，每 50ms 检查一次，等待播放位置追上；
 *      否则顺序读下一帧并写入环形槽位。
 *   3. 读帧失败（EOF 等）时记下该帧时间；播放位置不早于它前一帧时只等待，不再重启进程。
 *
 * [updateFrame] 从槽位中挑出时间戳不超过播放位置 + 60ms 的最新帧，写入 [frameFlow]。
 *
 * 不再使用时调用 [stop]，避免遗留 ffmpeg 进程。
 */
class VideoFrameProvider(private val videoPath: String) {

    /**
     * Stays null until the first frame has been decoded and picked; after stop or a loop exit it
     * keeps whatever frame was last published.
     */
    private val mutableFrame = MutableStateFlow<ImageBitmap?>(null)
    val frameFlow: StateFlow<ImageBitmap?> = mutableFrame.asStateFlow()

    /** 最新的播放位置（毫秒）。[updateFrame] 写入，[runFrameLoop] 读取。 */
    @Volatile private var currentPosition: Double = 0.0
    /** 总开关：[stop] 后任何后续 [updateFrame] 都应提前返回。 */
    @Volatile private var stopped = false
    /** 当前 ffmpeg 进程句柄。由后台抽帧协程拥有，[stop] 可兜底销毁。 */
    @Volatile private var ffmpegProcess: Process? = null

    /**
     * Dispatchers.IO is used because the loop makes blocking pipe reads and process calls, which
     * would otherwise tie up a computation thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 3 槽位环形缓冲，后台协程写入，[updateFrame] 读取，二者在 [slots] 上同步。 */
    private val slots = Array(3) { FrameSlot() }
    /**
     * Write index into slots; it is read and advanced only inside synchronized(slots), together
     * with the slot it points at.
     */
    private var nextSlot = 0

    /** 最近一次写入 [frameFlow] 的帧 ts，避免重复写入同一帧。 */
    @Volatile private var lastShownTime: Double = -1.0

    // Declared last: the loop it starts reads [slots] and the fields above, which must exist first.
    private val job: Job = scope.launch { runFrameLoop() }

    /**
     * 帧位置更新入口。记录播放位置，并从槽位中选出要显示的帧写入 [frameFlow]。
     * 后台抽帧协程在主循环里读取 [currentPosition] 做 Seek 判定。
     */
    fun updateFrame(positionMs: Long) {
        if (stopped) return
        // Negative positions are clamped to 0, so the loop never starts ffmpeg with a negative
        // -ss.
        currentPosition = positionMs.coerceAtLeast(0).toDouble()
        // 从槽位里找 ts 不超过播放位置 + 60ms 的最新帧，并写入 frameFlow。
        synchronized(slots) {
            var best: FrameSlot? = null
            for (slot in slots) {
                slot.bitmap ?: continue
                // Example: position 1000 with slot times 980, 1020 and 1060 gives an upper bound
                // of 1060, which is inclusive, so the 1060 frame wins. A slot at 1100 is skipped
                // until the position reaches 1040.
                if (slot.ts in -1.0..(currentPosition + 60.0)) {
                    if (best == null || slot.ts > best.ts) best = slot
                }
            }
            best?.let {
                // This return leaves updateFrame from inside the inline let and synchronized,
                // releasing the lock, so a frame is not re-emitted while playback sits between
                // frame times.
                if (it.ts == lastShownTime) return  // 已显示过，跳过
                lastShownTime = it.ts
                mutableFrame.value = it.bitmap
            }
        }
    }

    /** 销毁 ffmpeg 进程并取消后台协程。 */
    fun stop() {
        // Repeated calls are no-ops.
        if (stopped) return
        stopped = true
        // Destroying the child ends its stdout, so a loop blocked in readFully sees EOF or an
        // exception and does not hang until the next frame arrives.
        ffmpegProcess?.let { killProcess(it) }
        scope.cancel()
    }

    /**
     * 后台主抽帧循环。
     * - 探测失败时直接 return，[frameFlow] 保持 null。
     * - 当前 ffmpeg 进程存活且读取位置未超出预读窗口时顺序读一帧；
     *   大幅跳变或进程退出时重启；读帧失败后在播放位置回到失败点之前时再重启。
     */
    private suspend fun runFrameLoop() {
        val info = probeVideo() ?: run {
            PlatformLog.w(TAG, "视频元数据探测失败，视频层不可用：$videoPath")
            return
        }
        // Example: 30000/1001 fps gives about 33.37 ms per frame, so the window is max(150, 100.1)
        // = 150 ms. At 10 fps it is max(150, 300) = 300 ms.
        val frameDurationMs = 1000.0 / info.fps
        val readAheadWindowMs = max(minReadAheadMs, frameDurationMs * 3)

        var ffmpeg: Process? = null
        var readAheadNextTime = 0.0
        var readAheadLimitMs: Double? = null
        var consecutiveStartFailures = 0
        try {
            while (true) {
                // Checked at the top of every iteration because the blocking read below never
                // checks for cancellation itself.
                if (!scope.isActive || stopped) break

                // 1. 如进程已退出或需要重启，清掉句柄，下一轮走启动分支。
                val current = ffmpeg
                // A child that exits by itself is discarded without setting readAheadLimitMs, so
                // the next pass restarts it at the current position.
                if (current != null && !current.isAlive) {
                    killProcess(current)
                    ffmpegProcess = null
                    ffmpeg = null
                    continue
                }
                if (current != null) {
                    // abs makes the restart trigger in both directions, when the user seeks and
                    // when decoding falls more than 500 ms behind playback. Example: reading at
                    // 5000 while the position jumps to 20000 gives a drift of 15000, which kills
                    // the child.
                    val drift = abs(readAheadNextTime - currentPosition)
                    val shouldSeekFfmpeg = drift > seekJumpThresholdMs &&
                        (readAheadLimitMs == null || currentPosition < readAheadLimitMs - frameDurationMs)
                    if (shouldSeekFfmpeg) {
                        killProcess(current)
                        ffmpegProcess = null
                        ffmpeg = null
                        continue
                    }
                }

                // 2. 若读取位置领先播放位置超过预读窗口，等 player 追上。
                if (current != null &&
                    readAheadNextTime > currentPosition + readAheadWindowMs
                ) {
                    delay(pollIntervalMs)
                    continue
                }

                // 3. 已检测到 EOF：播放位置回到 EOF 之前才会重启进程。
                if (readAheadLimitMs != null && currentPosition >= readAheadLimitMs - frameDurationMs) {
                    delay(pollIntervalMs)
                    continue
                }

                // 4. 进程未运行或需要 seek 重启，从当前 player.position 起新进程。
                if (current == null) {
                    val started = startFfmpeg(currentPosition, info)
                    if (started == null) {
                        // ffmpeg 不可用 / 启动异常：退避后下一轮重试。
                        // 连续 [maxConsecutiveStartFailures] 次失败后记录错误并停用本实例。
                        consecutiveStartFailures++
                        if (consecutiveStartFailures >= maxConsecutiveStartFailures) {
                            PlatformLog.e(
                                TAG,
                                "ffmpeg 取帧进程连续启动失败，视频层停用：$videoPath"
                            )
                            return
                        }
                        // Backs off 200 ms after each failure. Three failures in a row end the
                        // loop for good, leaving frameFlow at its last value.
                        delay(200L)
                        continue
                    }
                    consecutiveStartFailures = 0
                    ffmpeg = started
                    // The read cursor is reset to the position the child was started from, and the
                    // old EOF mark is cleared, because the new stream starts there.
                    readAheadNextTime = currentPosition
                    readAheadLimitMs = null
                    ffmpegProcess = started
                    // Loops back so the drift and window checks run before the first read from the
                    // new child.
                    continue
                }

                // 5. 进程存活，顺序读下一帧（stdout 是 BGRA rawvideo）。
                val frameTime = readAheadNextTime
                // A fresh array is allocated for each frame, so each converted bitmap gets its own
                // pixel array.
                val buffer = ByteArray(info.frameByteSize)

                // 读取时抛出的异常视同读失败。
                val ok = try {
                    readFully(current.inputStream, buffer)
                } catch (_: Exception) {
                    false
                }
                if (!ok) {
                    // EOF 或进程出错：清句柄，并记下读失败时的帧时间作为已知 EOF 位置。
                    killProcess(current)
                    ffmpegProcess = null
                    ffmpeg = null
                    // Frame times are counted from the start position rather than read from the
                    // stream, so the time of the failed read marks the end point.
                    readAheadLimitMs = frameTime
                    continue
                }

                // Advances even if the conversion below fails, so one bad frame does not shift the
                // times of the frames after it.
                readAheadNextTime = frameTime + frameDurationMs

                // 6. 转换成功的帧写入环形槽位，由 [updateFrame] 挑选显示。
                val bitmap = toBitmap(buffer, info) ?: continue
                synchronized(slots) {
                    // Overwrites the oldest of the three slots in round-robin order. Time and
                    // bitmap are set under the same lock that updateFrame holds, so a reader never
                    // sees a half-updated pair.
                    val slot = slots[nextSlot]
                    nextSlot = (nextSlot + 1) % slots.size
                    slot.ts = frameTime
                    slot.bitmap = bitmap
                }
            }
            // Cleans up the child on a normal loop exit. The catch path does the same, then
            // rethrows so cancellation still propagates.
            ffmpeg?.let { killProcess(it) }
        } catch (t: Throwable) {
            ffmpeg?.let { killProcess(it) }
            throw t
        }
    }

    private fun startFfmpeg(positionMs: Double, info: VideoInfo): Process? {
        val exe = FFmpegResolver.find() ?: return null
        // -ss before -i seeks the input. bgra output is 4 bytes per pixel, which matches
        // frameByteSize. Locale.ROOT keeps a dot decimal separator: 12345 ms becomes "12.345".
        val args = listOf(
            exe,
            "-hide_banner",
            "-loglevel", "error",
            "-ss", String.format(Locale.ROOT, "%.3f", positionMs / 1000.0),
            "-i", videoPath,
            "-map", "v:0",
            "-an",                  // 不取音频
            "-sn",
            "-dn",
            "-vf", "scale=${info.scaledWidth}:${info.scaledHeight}",
            "-f", "rawvideo",
            "-pix_fmt", "bgra",
            "pipe:1",
        )
        return try {
            // stderr is discarded so that an unread error pipe cannot fill and block the child.
            ProcessBuilder(args)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (e: Exception) {
            PlatformLog.w(TAG, "ffmpeg 取帧进程启动失败：${e.message}")
            null
        }
    }

    private fun killProcess(process: Process) {
        try {
            // Exceptions are swallowed so that every cleanup path can call this and go on.
            process.destroy()
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * 读满整个缓冲；read 返回 <= 0（EOF / 进程被杀）时返回 false。
     * 不用 `DataInputStream.readFully` 是为了遇到 EOF 时返回 false 而不抛异常。
     */
    @Throws(IOException::class)
    private fun readFully(stream: InputStream, buffer: ByteArray): Boolean {
        var offset = 0
        // A single read may return fewer bytes than requested, so the loop keeps going until the
        // whole frame is filled.
        while (offset < buffer.size) {
            val n = stream.read(buffer, offset, buffer.size - offset)
            if (n <= 0) return false
            offset += n
        }
        return true
    }

    /**
     * 用 `ffprobe` 读取首个视频流的 `width`,`height`,`avg_frame_rate`,`r_frame_rate`。
     * 找不到 ffprobe、超时、退出码非 0 或出现异常时返回 null。
     */
    private fun probeVideo(): VideoInfo? {
        val exe = MediaProbe.findFfprobeExecutable() ?: return null
        return try {
            val process = ProcessBuilder(
                exe, "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,avg_frame_rate,r_frame_rate",
                "-of", "csv=p=0", videoPath,
            ).redirectErrorStream(true).start()
            // A hung ffprobe is killed forcibly after 10 seconds. Otherwise the loop would stay
            // stuck before its first frame.
            val exited = process.waitFor(10, TimeUnit.SECONDS)
            if (!exited || process.exitValue() != 0) {
                if (!exited) process.destroyForcibly() else process.destroy()
                return null
            }
            val output = process.inputStream.bufferedReader().readText().trim()
            process.destroy()
            parseProbeOutput(output)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 解析 `ffprobe -show_entries stream=width,height,avg_frame_rate,r_frame_rate -of csv=p=0` 输出。
     *
     * 输出格式为逗号分隔字段，顺序与查询的 `show_entries` 列表一致：
     * `width,height,avg_frame_rate,r_frame_rate`（avg/r_frame_rate 形如 `30/1`，部分视频为 `30000/1001`）。
     */
    fun parseProbeOutput(output: String): VideoInfo? {
        // Example: "1920,1080,30000/1001,30000/1001" gives fps of about 29.97. An avg_frame_rate
        // of "0/0" is rejected by parseFrameRate, so r_frame_rate is used, and 25 is used if both
        // are rejected.
        val fields = output.split(",").map { it.trim() }
        val srcWidth = fields.getOrNull(0)?.toIntOrNull() ?: return null
        val srcHeight = fields.getOrNull(1)?.toIntOrNull() ?: return null
        if (srcWidth <= 0 || srcHeight <= 0) return null

        val fps = fields.getOrNull(2)?.let { parseFrameRate(it) }
            ?: fields.getOrNull(3)?.let { parseFrameRate(it) }
            ?: defaultFps

        // `maxHeight` caps the height here. Example: 1920x1080 becomes 1280x720, from 1920*720/1080
        // = 1280.
        val scaledHeight = min(srcHeight, maxHeight)
        // 宽度按原比例推算，并取偶数。
        val scaledWidth = if (srcHeight > maxHeight) {
            // Example: a 1080x1920 portrait source gives 1080*720/1920 = 405, rounded down to the
            // even 404. A source 720 high or less keeps its width unchanged, even if that width is
            // odd.
            val raw = ((srcWidth * maxHeight).toDouble() / srcHeight).roundToInt().coerceAtLeast(2)
            raw - raw % 2
        } else {
            srcWidth
        }

        return VideoInfo(srcWidth, srcHeight, scaledWidth, scaledHeight, fps)
    }

    private fun parseFrameRate(raw: String): Double? {
        val parts = raw.split("/")
        val num = parts.getOrNull(0)?.toDoubleOrNull() ?: return null
        // A bare "30" counts as 30/1. A non-numeric denominator or a zero value makes the rate
        // unusable, so the caller falls back.
        val den = if (parts.size > 1) parts[1].toDoubleOrNull() else 1.0
        if (num <= 0 || den == null || den <= 0) return null
        return num / den
    }

    /**
     * 将 BGRA pixels 转为 `ImageBitmap`：用 [Bitmap.installPixels] 把 byte array 安装为像素缓冲，
     * 再调用 `asComposeImageBitmap()`。失败时记录日志并返回 null。
     */
    private fun toBitmap(buffer: ByteArray, info: VideoInfo): ImageBitmap? {
        return try {
            val bmp = Bitmap()
            val imageInfo = ImageInfo(
                info.scaledWidth,
                info.scaledHeight,
                ColorType.BGRA_8888,
                ColorAlphaType.PREMUL
            )
            // Each row is scaledWidth * 4 bytes, with no padding, because ffmpeg writes tightly
            // packed bgra.
            bmp.installPixels(imageInfo, buffer, info.scaledWidth * 4)
            bmp.asComposeImageBitmap()
        } catch (e: Exception) {
            PlatformLog.w(TAG, "帧位图转换失败：${e.message}")
            null
        }
    }

    /** 环形缓冲的槽位：ts 是帧时间（毫秒，-1 表示空），bitmap 是转换后的帧。 */
    private class FrameSlot {
        /**
         * The -1 marker can still fall in updateFrame's range, but a slot is also skipped while
         * its bitmap is null.
         */
        var ts: Double = -1.0
        var bitmap: ImageBitmap? = null
    }

    /** 视频元数据：源尺寸、缩放后尺寸与帧率。 */
    class VideoInfo(
        val sourceWidth: Int,
        val sourceHeight: Int,
        val scaledWidth: Int,
        val scaledHeight: Int,
        val fps: Double,
    ) {
        /**
         * Example: 1280x720 gives 3,686,400 bytes, read and allocated for each frame.
         */
        val frameByteSize: Int get() = scaledWidth * scaledHeight * 4
    }

    /**
     * The 60 ms lookahead in updateFrame and the 200 ms start backoff are written inline, not kept
     * here.
     */
    companion object {
        private const val TAG = "VideoFrameProvider"
        /** 缩放后的最大高度。 */
        private const val maxHeight = 720
        /** ffmpeg 后台循环等待周期。 */
        private const val pollIntervalMs = 50L
        /** 播放位置与读取位置相差超过该值才重启。 */
        private const val seekJumpThresholdMs = 500.0
        /** 预读窗口下限（毫秒）。 */
        private const val minReadAheadMs = 150.0
        /** 未知帧率 fallback。 */
        private const val defaultFps = 25.0
        /** 连续启动失败上限：超限后停用本实例。 */
        private const val maxConsecutiveStartFailures = 3
    }
}
