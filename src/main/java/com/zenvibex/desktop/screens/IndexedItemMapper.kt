package com.zenvibex.desktop.screens

// Maps a list index to the content type of the item at that index.
class IndexedItemMapper<T>(
    private val transform: (index: Int, item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    constructor(map: (T) -> Any?, items: List<T>) : this({ _: Int, item: T -> map(item) }, items)

    fun mapItem(index: Int): Any? {
        // items[index] throws for an index outside items; transform receives both index and item.
        return transform(index, items[index])
    }

    /**
     * Same bounds rule as the key mapper, but a null content type is allowed.
     */
    override fun invoke(index: Int): Any? {
        return mapItem(index)
    }
}
