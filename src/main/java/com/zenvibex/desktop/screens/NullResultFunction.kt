/*
 * A function object that ignores its argument and always returns null.
 */
package com.zenvibex.desktop.screens

object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
