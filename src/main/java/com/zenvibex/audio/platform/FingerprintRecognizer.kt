/*
 * Identifies a song from part of an audio file using a remote service. It cuts at most 12 s from
 * the segment start into a temporary mono 8 kHz 16-bit WAV with ffmpeg, uploads it, and reads the
 * JSON answer into a SongMatch. A missing server address, a non-200 reply, no match or any
 * exception all end as null, and once created the temp file is deleted on every path.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.util.JsonText
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** 指纹识别出的歌曲；艺人未知时为空串。 */
data class SongMatch(val title: String, val artist: String)

/**
 * 听歌识曲（联网服务）：截取片段开头至多 12 秒的单声道 8 kHz WAV（ffmpeg），
 * POST 到 `<服务地址>/api/fingerprint/identify`，应答如 {"match":true,"title":"…","artist":"…"}。
 */
class FingerprintRecognizer {

    /** 服务地址未设置、无 ffmpeg、无匹配或出错时返回 null。 */
    fun recognizeSegment(path: String, startMs: Long, endMs: Long): SongMatch? {
        val server = BuyUrlConfig.serverBase() ?: return null
        val clip = File.createTempFile("zenvibex-fp", ".wav")
        return try {
            // startMs 30000 and endMs 50000 give a clip of 30000..42000; a segment shorter than 12
            // s is used whole.
            val clipEnd = minOf(endMs, startMs + CLIP_MS)
            CutterAudio.ffmpegCut(path, startMs, clipEnd, clip.path, "-vn", "-ac", "1", "-ar", "8000", "-c:a", "pcm_s16le")
            val request = HttpRequest.newBuilder(URI("$server/api/fingerprint/identify"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "audio/wav")
                .POST(HttpRequest.BodyPublishers.ofFile(clip.toPath()))
                .build()
            // Blocking send with a 20 s request timeout; only a 200 reply's body is read.
            val body = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
                .takeIf { it.statusCode() == 200 }?.body() ?: return null
            // A result needs "match" true and a non-blank title; artist defaults to the empty
            // string.
            if (JsonText.bool(body, "match") != true) return null
            val title = JsonText.string(body, "title")?.takeIf { it.isNotBlank() } ?: return null
            SongMatch(title, JsonText.string(body, "artist").orEmpty())
        } catch (e: Exception) {
            PlatformLog.w(TAG, "指纹识别失败：${e.message}")
            null
        } finally {
            clip.delete()
        }
    }

    private companion object {
        const val TAG = "FingerprintRecognizer"
        const val CLIP_MS = 12_000L
    }
}
