/*
 * Reports whether a developer force-unlock is on. It always returns false.
 */
package com.zenvibex.kit.license

/** 开发者强制解锁开关：发布版始终关闭，许可只由服务端激活解锁。 */
object DevUnlockGuard {
    fun isEnabled(): Boolean = false
}
