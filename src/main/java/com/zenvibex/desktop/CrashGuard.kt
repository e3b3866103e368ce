/*
 * Pushes a subclass of the system AWT event queue whose dispatchEvent catches any Throwable, logs
 * it with the event's class name and carries on. The volatile flag makes later install calls
 * return early.
 */
package com.zenvibex.desktop

import com.zenvibex.core.platform.PlatformLog
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit

/**
 * 全局拦截器：在 AWT 事件队列上接住界面线程里的异常，只记日志，不让单个事件的异常打断整个程序。
 * 在 main 最早处安装一次；重复调用不再叠加。
 */
object CrashGuard {
    @Volatile
    private var installed = false

    fun install() {
        if (installed) return
        installed = true
        Toolkit.getDefaultToolkit().systemEventQueue.push(GuardedEventQueue())
    }

    private class GuardedEventQueue : EventQueue() {
        override fun dispatchEvent(event: AWTEvent) {
            try {
                super.dispatchEvent(event)
            } catch (e: Throwable) {
                PlatformLog.w("CrashGuard", "界面事件异常（已拦截）: ${event.javaClass.simpleName}", e)
            }
        }
    }
}
