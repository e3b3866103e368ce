package com.zenvibex.desktop.screens

/** 扫描模式 */
enum class ScanMode {
    WALKING,
    PROBING
}

/** 扫描进度回调的阶段（同 [ScanMode]）。 */
typealias ScanProgressMax = ScanMode
