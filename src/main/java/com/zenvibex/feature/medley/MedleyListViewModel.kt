/*
 * Keeps an observable list of the medley sequences saved under one directory. Every change goes
 * through MedleyIO. Rename and delete write to storage first and then call refresh, so the flow is
 * re-read from disk instead of being patched in memory.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.model.medley.MedleySequence
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 工具箱“串烧”标签：[dir] 下保存的串烧列表，可改名、删除。 */
class MedleyListViewModel(private val dir: String, private val medleyIO: MedleyIO) {
    private val _sequences = MutableStateFlow<List<MedleySequence>>(emptyList())
    val sequences: StateFlow<List<MedleySequence>> = _sequences.asStateFlow()

    /**
     * Replaces the whole list with what medleyIO.list returns. The flow stays empty until this is
     * first called.
     */
    fun refresh() {
        _sequences.value = medleyIO.list(dir)
    }

    fun rename(id: String, name: String) {
        // An unknown id returns here, with nothing saved and no refresh.
        val sequence = medleyIO.load(dir, id) ?: return
        // The new name is trimmed. A blank entry such as "  " keeps the old name, but the sequence
        // is still saved again.
        medleyIO.save(dir, sequence.copy(name = name.trim().ifEmpty { sequence.name }))
        refresh()
    }

    fun delete(id: String) {
        medleyIO.delete(dir, id)
        refresh()
    }
}
