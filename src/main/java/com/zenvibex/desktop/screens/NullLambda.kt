package com.zenvibex.desktop.screens

/** 对任意列表项返回 null。 */
object NullLambda {
    /**
     * Ignores its argument and always returns null.
     */
    fun mapToNull(value: Any?): Nothing? = null
}
