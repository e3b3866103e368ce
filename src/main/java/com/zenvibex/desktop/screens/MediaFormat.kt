/*
 * Lists the media formats, each with a file extension and a display label.
 */
package com.zenvibex.desktop.screens

/**
 * 媒体格式。
 */
enum class MediaFormat(val extension: String, val label: String) {
    MP3("mp3", "MP3"),
    WAV("wav", "WAV"),
    MP4("mp4", "MP4"),
}
