package com.zenvibex.desktop

/**
 * 桌面应用启动自检结果。
 */
data class StartupCheckResult(
    val issues: List<StartupCheckIssue>
) {
    /** 是否存在 ERROR 级别问题 */
    fun hasErrors(): Boolean = issues.any { it.severity == Severity.ERROR }

    /** 是否存在 WARNING 级别问题 */
    fun hasWarnings(): Boolean = issues.any { it.severity == Severity.WARNING }

    /** 是否存在 INFO 级别问题 */
    fun hasInfo(): Boolean = issues.any { it.severity == Severity.INFO }
}
