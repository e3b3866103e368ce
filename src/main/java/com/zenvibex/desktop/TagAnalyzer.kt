/*
 * Analyses one audio file and replaces its automatic tags in AutoTagRepository. analyzeAndTag
 * loads downsampled PCM and first runs NonMusicDetector, stopping with a single 非音乐 label when it
 * fires. Otherwise the BPM and energy results feed GenreClassifier, and those values plus the
 * genre form TagFeatures for TagRuleMapper, whose labels are stored.
 */
package com.zenvibex.desktop

import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.analysis.GenreClassifier
import com.zenvibex.core.audio.analysis.NonMusicDetector
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.core.model.TagFeatures
import com.zenvibex.core.model.TagRuleMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TagAnalyzer(
    private val pcmLoader: PcmLoader,
    private val bpmAnalyzer: BpmAnalyzer,
    private val energyAnalyzer: EnergyAnalyzer,
    private val autoTagRepository: AutoTagRepository,
) {
    companion object {
        private const val SPECTRAL_NORM_HZ = 4000f
    }

    suspend fun analyzeAndTag(filePath: String): Unit = withContext(Dispatchers.IO) {
        // When the PCM cannot be loaded, nothing is written and the file's existing auto tags stay
        // unchanged.
        val pcm = pcmLoader.loadPcmDownsampled(filePath) ?: return@withContext
        val sampleRate = 16000 // 降采样后 PCM 的采样率

        val detection = NonMusicDetector().analyze(pcm, sampleRate)
        if (detection.isNonMusic) {
            System.out.println(
                "DesktopTagAnalyzer 判为非音乐: $filePath (核心区静音占比=${"%.2f".format(detection.silenceRatio)})",
            )
            autoTagRepository.replaceAutoTagsForPath(filePath, listOf("非音乐"))
            return@withContext
        }

        val bpmResult = bpmAnalyzer.analyze(pcm, sampleRate)
        val energyResult = energyAnalyzer.analyze(pcm, sampleRate)
        // The spectral centroid goes only to the classifier, after scaling to 0..1.
        val genre = GenreClassifier().classify(
            bpm = bpmResult.bpm,
            energy = energyResult.energyLevel,
            beatClarity = energyResult.beatClarity,
            mood = energyResult.mood,
            spectralCentroid = normalizeCentroid(energyResult.spectralCentroid),
        ).genre
        val features = TagFeatures(
            bpm = bpmResult.bpm,
            energy = energyResult.energyLevel,
            beatClarity = energyResult.beatClarity,
            mood = energyResult.mood,
            genre = genre,
        )
        val tags = TagRuleMapper.mapToTags(features)
        autoTagRepository.replaceAutoTagsForPath(filePath, tags.map { it.label })
    }

    /**
     * Divides by 4000 Hz and clamps, so 2000 Hz gives 0.5 and 6000 Hz gives 1; a non-positive
     * centroid returns -1, outside that range.
     */
    private fun normalizeCentroid(hz: Float): Float {
        if (hz <= 0f) return -1f
        return (hz / SPECTRAL_NORM_HZ).coerceIn(0f, 1f)
    }
}
