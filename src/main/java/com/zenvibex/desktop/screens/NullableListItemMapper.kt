/*
 * Returns transform of the item at an index, typed nullable.
 */
package com.zenvibex.desktop.screens

class NullableListItemMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R? {
    override fun invoke(index: Int): R? = transform(items[index])
}
