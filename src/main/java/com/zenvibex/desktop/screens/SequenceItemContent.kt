/*
 * Renders one medley sequence row of a lazy list by index. Opening the row reports the sequence id
 * through onSelect, and editing writes the sequence into the shared selected state.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenvibex.core.model.medley.MedleySequence

class SequenceItemContent(
  private val items: List<MedleySequence>,
  private val onSelect: (String) -> Unit,
  private val selected: MutableState<MedleySequence?>,
) {
  // Renders the single sequence row at the given index.
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items, or the list lookup throws.
    val seq = items[index]
    SequenceItem(
      sequence = seq,
      onOpen = { onSelect(seq.id) },
      onEdit = { selected.value = seq },
    )
  }
}
