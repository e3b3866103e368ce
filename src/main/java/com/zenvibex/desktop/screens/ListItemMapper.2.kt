package com.zenvibex.desktop.screens

// Maps a list index to the key of the item at that index.
class ListItemMapper<T>(
  private val map: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * An index outside items throws; the key depends on the item, not its position.
   */
  override fun invoke(index: Int): Any = map(items[index])
}
