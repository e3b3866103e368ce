/*
 * Produces album audio with ffmpeg in two stages: convertTrack renders one track to WAV, and
 * writeAlbum joins finished track files into a single MP3 with metadata tags. Both write through
 * writeAtomically, so the output path is replaced only after ffmpeg has finished writing the
 * temporary file.
 */
package com.zenvibex.desktop

import com.zenvibex.audio.platform.FFmpegAudio
import com.zenvibex.audio.platform.KbxExporter
import com.zenvibex.audio.platform.VoiceConverter
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用 ffmpeg 生成专辑：分离产物导出 WAV（工作文件在 [albumDir]/work），人声经嗓音转换后，
 * 人声与伴奏一起按 pitchShift 半音移调，人声再加 vocalGainDb，混成一轨；成品先写 .tmp 再改名。
 */
class DefaultAlbumConverter(private val albumDir: File) : AlbumConverter {

    override suspend fun convertTrack(converter: VoiceConverter, request: AlbumTrackMixRequest) {
        val base = File(request.outputWavPath).nameWithoutExtension
        // The first failed export aborts the track with an IllegalStateException. After that,
        // stems[0] goes to the voice converter and stems[1] is used as the accompaniment.
        val stems = withContext(Dispatchers.IO) {
            KbxExporter.exportSongToWav(request.vocalsKbxPath, request.accompKbxPath, File(albumDir, "work").path, base)
        }.map { result ->
            when (result) {
                is KbxExporter.ExportResult.Success -> result.file.path
                is KbxExporter.ExportResult.Error -> throw IllegalStateException("导出分离产物失败：${result.message}")
            }
        }
        val vocals = converter.convert(stems[0], DEFAULT_QUALITY).outputPath
        // Converts semitones to a frequency ratio: +12 gives 2.0, −12 gives 0.5 and 0 gives 1.0.
        val ratio = 2.0.pow(request.pitchShift / 12.0)
        withContext(Dispatchers.IO) {
            // Both inputs get the same pitch ratio, and only the vocals get the dB gain. amix with
            // normalize=0 adds the two inputs without scaling each one down. The -f flag is needed
            // because the .tmp name gives ffmpeg no format to infer.
            writeAtomically(request.outputWavPath) { tmp ->
                FFmpegAudio.run(
                    "-i", vocals, "-i", stems[1], "-filter_complex",
                    "[0:a]rubberband=pitch=$ratio,volume=${request.vocalGainDb}dB[v];[1:a]rubberband=pitch=$ratio[a];" +
                        "[v][a]amix=inputs=2:normalize=0",
                    "-f", "wav", tmp,
                )
            }
        }
    }

    override suspend fun writeAlbum(trackMixedPcmPaths: List<String>, outputPath: String, tags: Map<String, String>) =
        withContext(Dispatchers.IO) {
            val inputs = trackMixedPcmPaths.flatMap { listOf("-i", it) }
            // Two tracks, for example, give [0:a][1:a]concat=n=2:v=0:a=1, which joins the inputs
            // in list order.
            val concat = trackMixedPcmPaths.indices.joinToString("") { "[$it:a]" } + "concat=n=${trackMixedPcmPaths.size}:v=0:a=1"
            val metadata = tags.flatMap { (k, v) -> listOf("-metadata", "$k=$v") }
            writeAtomically(outputPath) { tmp ->
                FFmpegAudio.run(*(inputs + listOf("-filter_complex", concat, "-c:a", "libmp3lame", "-b:a", "192k") + metadata + listOf("-f", "mp3", tmp)).toTypedArray())
            }
        }

    private fun writeAtomically(path: String, write: (String) -> Unit) {
        val out = File(path).also { it.parentFile.mkdirs() }
        val tmp = File(out.parentFile, "${out.name}.tmp")
        // If write throws, the move never happens and an existing output file is left as it was.
        write(tmp.path)
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        /** 专辑用中档质量。 */
        const val DEFAULT_QUALITY = 1
    }
}
