/*
 * Exports a rendered practice song to a .wav file by passing an ExportRequest's fields into the
 * renderer's RenderRequest, together with the desktop accompaniment decoder. The output location
 * is the request's own file or a default built from the song name. Rendering is a suspend call
 * that reports through the progress callback and returns the renderer's Result unchanged.
 */
package com.zenvibex.desktop

import com.zenvibex.audio.practice.DesktopAccompanimentDecoder
import com.zenvibex.audio.practice.PracticeAttempt
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSongRenderer
import com.zenvibex.audio.practice.sanitizePracticeFileName
import java.io.File

class SongExporter(
    private val renderer: PracticeSongRenderer = PracticeSongRenderer(),
) {
    data class ExportRequest(
        val songName: String,
        val sentences: List<PracticeSentence>,
        val attempts: List<PracticeAttempt>,
        val referencePcm44k: FloatArray,
        val accompPath: String,
        val outputFile: File? = null,
    )

    companion object {
        const val EXPORT_DIR_NAME = "export"
        const val EXPORT_FILE_SUFFIX = "_演唱版.wav"

        // Default location under the user's home directory when no output file is given.
        fun exportFileFor(songName: String): File {
            // Resolved on each call from the user.home system property, giving a hidden
            // .zenvibex/export folder.
            val home = File(System.getProperty("user.home"), ".zenvibex/export")
            return File(home, "${sanitizePracticeFileName(songName)}_演唱版.wav")
        }
    }

    suspend fun exportSong(
        request: ExportRequest,
        onProgress: (Float) -> Unit = {},
    ): Result<PracticeSongRenderer.RenderOutcome> {
        // An explicit outputFile wins; only when it is null is the song name sanitized into the
        // default path.
        val outputFile = request.outputFile ?: exportFileFor(request.songName)
        return renderer.render(
            request = PracticeSongRenderer.RenderRequest(
                songName = request.songName,
                sentences = request.sentences,
                attempts = request.attempts,
                referencePcm44k = request.referencePcm44k,
                accompPath = request.accompPath,
                accompanimentDecoder = DesktopAccompanimentDecoder,
            ),
            outputFile = outputFile,
            onProgress = onProgress,
        )
    }
}
