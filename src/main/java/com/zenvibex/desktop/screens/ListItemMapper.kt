package com.zenvibex.desktop.screens

class ListItemMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    /**
     * An index outside items throws IndexOutOfBoundsException, because nothing checks bounds
     * first.
     */
    override fun invoke(p1: Int): R = transform(items[p1])
}
