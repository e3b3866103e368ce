/*
 * Both invoke and mapToNull ignore their argument and always return null.
 */
package com.zenvibex.desktop.screens

/** 对任意列表项返回 null。 */
object NullLambda : (Any?) -> Nothing? {
    fun mapToNull(value: Any?): Nothing? = null

    override fun invoke(value: Any?): Nothing? = null
}
