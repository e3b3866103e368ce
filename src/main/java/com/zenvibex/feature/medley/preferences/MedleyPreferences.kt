/*
 * Stores one medley setting, the preferred narrative arc, in a Preferences DataStore and exposes
 * it as a flow. The store maps the raw string key to a NarrativeArc or to null. The settings view
 * model mirrors that flow into a StateFlow that is always readable, and writes changes back
 * through the store on its own IO scope.
 */
package com.zenvibex.feature.medley.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 串烧偏好；preferredNarrativeArc 为 null 表示自动（编排器决定）。 */
data class MedleyUserPreferences(val preferredNarrativeArc: NarrativeArc? = null)

/** 串烧偏好存于 ~/.zenvibex/medley_preferences.preferences_pb：键 narrative_arc 存弧线名，缺省为自动。 */
class MedleyPreferencesStore(private val dataStore: DataStore<Preferences>) {
    /**
     * The arc is stored by its enum name. A name that matches no current NarrativeArc entry reads
     * as null, the same as when no key is set.
     */
    val preferences: Flow<MedleyUserPreferences> = dataStore.data.map { p ->
        MedleyUserPreferences(p[NARRATIVE_ARC]?.let { name -> NarrativeArc.entries.find { it.name == name } })
    }

    suspend fun current(): MedleyUserPreferences = preferences.first()

    suspend fun setNarrativeArc(arc: NarrativeArc?) {
        // Passing null removes the key instead of storing an empty string. Either way, the value
        // read back is null.
        dataStore.edit { if (arc == null) it.remove(NARRATIVE_ARC) else it[NARRATIVE_ARC] = arc.name }
    }

    private companion object {
        val NARRATIVE_ARC = stringPreferencesKey("narrative_arc")
    }
}

/** 串烧偏好设置页。 */
class PreferenceSettingsViewModel(private val store: MedleyPreferencesStore) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Eagerly starts collecting when the view model is built. Until DataStore emits its first
     * value, readers see the default, which has a null arc.
     */
    val preferences: StateFlow<MedleyUserPreferences> =
        store.preferences.stateIn(scope, SharingStarted.Eagerly, MedleyUserPreferences())

    fun updateNarrativeArc(arc: NarrativeArc?) {
        // The write is fire-and-forget. The preferences StateFlow picks up the new value only when
        // DataStore emits it.
        scope.launch { store.setNarrativeArc(arc) }
    }
}
