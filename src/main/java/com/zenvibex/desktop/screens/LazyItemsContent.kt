/*
 * Renders the album job at a lazy-list index as a card whose click reports that album's id.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenvibex.desktop.AlbumJob

class LazyItemsContent(
    private val items: List<AlbumJob>,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on onSelect and item, so recompositions reuse one callback.
        val onClick = remember(onSelect, item) { ItemNameCallback(onSelect, item) }
        AlbumListItemCard(item, onClick)
    }
}
