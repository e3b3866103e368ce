package com.zenvibex.core.model

/** 媒体种类：按扩展名区分音频（0）、视频（1）与其它（-1）。 */
object MediaKind {
    const val AUDIO = 0
    const val VIDEO = 1
    const val OTHER = -1

    val AUDIO_EXTENSIONS = setOf("mp3", "wav", "flac", "m4a", "aac", "ogg", "opus", "wma", "ape", "aiff", "aif")
    val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "mov", "avi", "webm", "flv", "wmv", "m4v", "mpg", "mpeg", "ts")

    fun fromPath(path: String): Int {
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            in AUDIO_EXTENSIONS -> AUDIO
            in VIDEO_EXTENSIONS -> VIDEO
            else -> OTHER
        }
    }
}
