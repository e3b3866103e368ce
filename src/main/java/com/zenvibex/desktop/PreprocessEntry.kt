/*
 * Immutable snapshot of one song's preprocessing: overall state, optional stage and error,
 * progress, lyrics, pitch and tag readiness, and medley flag.
 */
package com.zenvibex.desktop

data class PreprocessEntry(
    val songPath: String,
    val state: TaskState,
    val stage: String? = null,
    val progress: Float = 0f,
    val error: String? = null,
    val lyricsReady: Boolean = false,
    val pitchReady: Boolean = false,
    val tagsState: TaskStatus = TaskStatus.NONE,
    val isMedley: Boolean = false,
)
