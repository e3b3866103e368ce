/*
 * Decodes an audio file to mono float samples through FFmpegAudio. It decodes either at the file's
 * own probed rate, returned together with that rate, or at AudioOutput.SAMPLE_RATE on the IO
 * dispatcher. Both paths share decodeMono.
 */
package com.zenvibex.audio.platform

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 评分用的音频读取：把歌曲或人声轨解码为单声道浮点 PCM（-1..1）。 */
class KaraokeScoringService {
    class DecodedAudio(val sampleRate: Int, val pcm: FloatArray)

    /** 以源文件自身的采样率解码为单声道；失败时抛出。 */
    fun decodeAudio(path: String): DecodedAudio {
        val rate = FFmpegAudio.probe(path).sampleRate
        return DecodedAudio(rate, decodeMono(path, "-ar", "$rate"))
    }

    /** 参考原唱：44.1 kHz 单声道。 */
    suspend fun loadReferenceMonoPcm(path: String): FloatArray = withContext(Dispatchers.IO) {
        decodeMono(path, "-ar", "${AudioOutput.SAMPLE_RATE}")
    }

    private fun decodeMono(path: String, vararg rateArgs: String): FloatArray {
        val bytes = FFmpegAudio.decode(path, "-ac", "1", *rateArgs, "-f", "f32le")
        // Four bytes make one float, so the integer division drops a trailing partial sample if
        // there is one.
        return FloatArray(bytes.size / 4).also {
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it)
        }
    }
}
