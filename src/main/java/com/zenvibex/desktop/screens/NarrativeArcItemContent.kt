/*
 * Shows a chip card for the preferred narrative arc inside a lazy list and writes the choice back
 * through the view model. Chip labels come from narrativeArcLabel, and the tapped label is mapped
 * back to an arc.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import com.zenvibex.feature.medley.preferences.PreferenceSettingsViewModel

internal class NarrativeArcItemContent(
    private val model: PreferenceSettingsViewModel,
    private val state: State<MedleyUserPreferences>,
) {
    companion object {
        // The "auto" option matches no arc label, so it resets the preference to null.
        private fun selectArcByLabel(model: PreferenceSettingsViewModel, selected: String) {
            // find returns the first entry in declaration order whose label equals the tapped one.
            model.updateNarrativeArc(NarrativeArc.entries.find { narrativeArcLabel(it) == selected })
        }
    }

    @Composable
    fun LazyItemScope.RenderArcItem() {
        // The auto option comes first, followed by one label per arc.
        val arcOptions = listOf("自动（编排器决定）") + NarrativeArc.entries.map { narrativeArcLabel(it) }
        showChipsCard(
            title = "偏好叙事弧线",
            desc = "串烧情感节奏的倾向性",
            options = arcOptions,
            selected = currentPreferences(state).preferredNarrativeArc?.let { narrativeArcLabel(it) } ?: "自动（编排器决定）",
            onSelect = { label -> selectArcByLabel(model, label) },
        )
    }
}
