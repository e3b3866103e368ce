package com.zenvibex.desktop.screens

// Maps a list index to the key of the item at that index (R = Any for keys).
class ListItemMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    /**
     * An index outside items throws IndexOutOfBoundsException, because nothing checks bounds
     * first; the key depends on the item, not its position.
     */
    override fun invoke(index: Int): R = transform(items[index])
}
