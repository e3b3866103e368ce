package com.zenvibex.desktop.screens

// Maps a list index to the content type of the item at that index.
class IndexedItemMapper<T>(
  private val map: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * Same bounds rule as the key mapper, but a null content type is allowed.
   */
  override fun invoke(index: Int): Any? = map(items[index])
}
