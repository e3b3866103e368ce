/*
 * Returns the fixed Chinese captions for the share page's tabs, copy buttons and works section,
 * each from its own function.
 */
package com.zenvibex.desktop.screens.components

/** 分享页的固定文案。 */
object ShareUiTokens {
    fun tabInvite(): String = "邀请好友"
    fun tabQuickShare(): String = "面对面快传"
    fun tabWorks(): String = "我的作品"
    fun copyLink(): String = "复制链接"
    fun copyInvite(): String = "复制邀请文案"
    fun copyInviteFallback(): String = "复制邀请码"
    fun worksIntro(): String = "学唱导出的成品都在这里，可复制路径或打开所在文件夹发给好友。"
    fun copyPath(): String = "复制路径"
    fun openFolder(): String = "打开文件夹"
}
