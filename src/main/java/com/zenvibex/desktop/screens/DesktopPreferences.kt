/*
 * Holds string preferences in memory, loaded once from a home-directory properties file on first
 * use and rewritten whole on each set.
 */
package com.zenvibex.desktop.screens

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

object DesktopPreferences {
    private val prefsFile = File(System.getProperty("user.home"), ".zenvibex/desktop-prefs.properties")
    private val properties = Properties()

    init {
        runCatching {
            if (prefsFile.exists()) {
                FileInputStream(prefsFile).use { properties.load(it) }
            }
        }
    }

    fun getPreference(key: String): String? = properties.getProperty(key)

    fun setPreference(
        key: String,
        value: String,
    ) {
        properties.setProperty(key, value)
        // Write errors are swallowed, so the value stays in memory but may not survive a restart.
        runCatching {
            prefsFile.parentFile.mkdirs()
            FileOutputStream(prefsFile).use { properties.store(it, "ZenviBex desktop preferences") }
        }
    }
}
