/*
 * An index outside items throws before keyOf is called, and keyOf must return a non-null key.
 */
package com.zenvibex.desktop.screens

/** 按下标取列表项，再交给 keyOf 求值。 */
class IndexedKeyLambda(private val keyOf: (Any) -> Any, private val items: List<Any>) {
    fun keyAt(index: Int): Any = keyOf(items[index])
}
