/*
 * An index outside items throws from the list lookup before itemOf runs.
 */
package com.zenvibex.desktop.screens

/** 按下标取列表项，再交给 itemOf 求值，结果可为 null。 */
class IndexedItemLambda(private val itemOf: (Any) -> Any?, private val items: List<Any>) {
    fun itemAt(index: Int): Any? = itemOf(items[index])
}
