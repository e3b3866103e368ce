package com.zenvibex.desktop.screens

// Lists the files next to the given file, or only the file itself when it has no parent directory.
internal class SiblingFilesLoader(private val file: java.io.File) {
    suspend operator fun invoke(): List<java.io.File> {
        val parent = file.parentFile
        // A parent path that exists but is not a directory also falls back to the single file.
        return if (parent != null && parent.isDirectory) {
            MediaFiles.scanDirectory(parent)
        } else {
            listOf(file)
        }
    }
}
