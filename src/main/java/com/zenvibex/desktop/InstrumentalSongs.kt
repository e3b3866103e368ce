/*
 * Keeps a persisted set of song names marked as instrumental: the set is read from preferences on
 * first use, published through a StateFlow, and rewritten in full after each add.
 */
package com.zenvibex.desktop

import com.zenvibex.desktop.screens.DesktopPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object InstrumentalSongs {

    private const val storageKey = "instrumental_songs"

    /**
     * loadSongs runs once, when the object is first accessed, so later changes to the preference
     * are not read back.
     */
    private val mutableSongs = MutableStateFlow(loadSongs())

    val songs: StateFlow<Set<String>> = mutableSongs.asStateFlow()

    fun add(song: String) {
        if (song.isBlank()) return
        mutableSongs.update { current ->
            if (current.contains(song)) current else current + song
        }
        // Saves even when the song was already present, rewriting the same set.
        saveSongs(mutableSongs.value)
    }

    operator fun contains(song: String) = mutableSongs.value.contains(song)

    // Stored as one newline-separated string.
    private fun loadSongs(): Set<String> {
        // An absent preference gives an empty set, and blank lines are dropped.
        return DesktopPreferences.getPreference(storageKey)
            ?.split('\n')
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
    }

    private fun saveSongs(songs: Set<String>) {
        DesktopPreferences.setPreference(storageKey, songs.joinToString("\n"))
    }
}
