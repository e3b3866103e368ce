/*
 * Wraps one directory and, when invoked, returns MediaFiles.scanDirectory's listing of it.
 */
package com.zenvibex.desktop.screens

internal class DirectoryFilesLoader(private val file: java.io.File) {
    suspend operator fun invoke(): List<java.io.File> = MediaFiles.scanDirectory(file)
}
