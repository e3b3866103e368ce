package com.zenvibex.kit.monetize

/**
 * 产品服务地址。由系统属性 `zenvibex.server` 或环境变量 `ZENVIBEX_SERVER` 指定（如本机的测试服务器）；
 * 都未设置时为 null，联网功能（购买、激活、营销、上报等）关闭。
 */
object BuyUrlConfig {
    fun serverBase(): String? =
        (System.getProperty("zenvibex.server") ?: System.getenv("ZENVIBEX_SERVER"))
            ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** 购买页地址：`<服务地址>/buy`。 */
    fun resolve(): String? = serverBase()?.plus("/buy")
}
