package com.zenvibex.desktop

/**
 * 问题严重级别。
 */
enum class Severity {
    /** 信息提示 */
    INFO,
    /** 警告 */
    WARNING,
    /** 错误 */
    ERROR
}
