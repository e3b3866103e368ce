/*
 * An immutable value that pairs a directory path with a recursive flag.
 */
package com.zenvibex.desktop

data class ScanTask(val recursive: Boolean, val dirPath: String)
