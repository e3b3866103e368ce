/*
 * Binds five mixer sliders to the player engine. EffectControlCard renders them from the current
 * state values, and each change callback writes the new value to both the matching Compose state
 * and the engine property. Updating the state moves the slider on the next recomposition, and
 * updating the engine changes playback. selectedIndex and enabled are only passed through to the
 * card.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.zenvibex.audio.platform.PlayerEngine

internal class MixerSlidersContent(
    private val engine: PlayerEngine,
    private val selectedIndex: State<Int>,
    private val enabled: MutableState<Boolean>,
    private val pitch: MutableState<Float>,
    private val tempo: MutableState<Float>,
    private val volume: MutableState<Float>,
    private val vocalGain: MutableState<Float>,
    private val accompGain: MutableState<Float>,
) {
    @Composable
    fun ColumnScope.MixerSliders() {
        // Reading each .value here subscribes this composable, so it recomposes whenever any of
        // these states changes.
        EffectControlCard(
            modifier = Modifier.fillMaxWidth(),
            selectedIndex = selectedIndex.value,
            enabled = enabled.value,
            pitch = pitch.value,
            tempo = tempo.value,
            volume = volume.value,
            vocalGain = vocalGain.value,
            accompGain = accompGain.value,
            onPitchChange = { applyPitchSemitones(engine, pitch, it) },
            onTempoChange = { applyTempoRatio(engine, tempo, it) },
            onVolumeChange = { applyVolume(engine, volume, it) },
            onVocalGainChange = { applyVocalGain(engine, vocalGain, it) },
            onAccompGainChange = { applyAccompGain(engine, accompGain, it) },
        )
    }

    /**
     * Each of the five apply helpers sets the state first and then the engine, passing the value
     * through unchanged. Any range limit has to come from the card or the engine, e.g. a semitone
     * value of 3.5 reaches engine.pitchSemitones as 3.5.
     */
    private fun applyPitchSemitones(engine: PlayerEngine, pitch: MutableState<Float>, semitones: Float) {
        pitch.value = semitones
        engine.pitchSemitones = semitones
    }

    private fun applyTempoRatio(engine: PlayerEngine, tempo: MutableState<Float>, ratio: Float) {
        tempo.value = ratio
        engine.tempoRatio = ratio
    }

    private fun applyVolume(engine: PlayerEngine, volume: MutableState<Float>, level: Float) {
        volume.value = level
        engine.volume = level
    }

    private fun applyVocalGain(engine: PlayerEngine, vocalGain: MutableState<Float>, gain: Float) {
        vocalGain.value = gain
        engine.vocalGain = gain
    }

    private fun applyAccompGain(engine: PlayerEngine, accompGain: MutableState<Float>, gain: Float) {
        accompGain.value = gain
        engine.accompGain = gain
    }
}
