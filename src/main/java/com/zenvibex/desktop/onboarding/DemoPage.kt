package com.zenvibex.desktop.onboarding

/**
 * Title and subtitle are required; cta and route stay null unless a page sets them.
 */
data class DemoPage(
    val title: String,
    val subtitle: String,
    /** 可选的 CTA 文案 */
    val cta: String? = null,
    /** 可选的跳转目标路由 */
    val route: String? = null,
)
