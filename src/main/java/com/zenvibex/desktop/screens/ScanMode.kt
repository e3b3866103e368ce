/*
 * Defines the two scan modes, walking and probing, with no further data.
 */
package com.zenvibex.desktop.screens

/** 扫描模式 */
enum class ScanMode {
    WALKING,
    PROBING
}
