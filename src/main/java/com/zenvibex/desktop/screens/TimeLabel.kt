/*
 * Candidate time label: pixel x, text, and whether it marks a cut.
 */
package com.zenvibex.desktop.screens

data class TimeLabel(
    val xPx: Float,
    val text: String,
    val isCut: Boolean,
)
