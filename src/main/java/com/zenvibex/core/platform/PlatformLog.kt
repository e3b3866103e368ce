/*
 * Forwards info, warn and error messages to an SLF4J logger named by the tag; only warn takes a
 * throwable, which may be null.
 */
package com.zenvibex.core.platform

import org.slf4j.LoggerFactory

/** 平台日志：按 tag 取 slf4j 记录器输出。 */
object PlatformLog {
    fun i(tag: String, msg: String) = LoggerFactory.getLogger(tag).info(msg)

    fun w(tag: String, msg: String, t: Throwable? = null) = LoggerFactory.getLogger(tag).warn(msg, t)

    fun e(tag: String, msg: String) = LoggerFactory.getLogger(tag).error(msg)
}
