package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeSentence

/**
 * Lyric sentences + reference PCM used by the practice pipeline.
 *
 * @property sentences the practice sentences.
 * @property referencePcm44k reference float PCM at 44.1 kHz.
 */
internal data class PracticePreparedSession(
    val sentences: List<PracticeSentence>,
    val referencePcm44k: FloatArray,
)
