package com.zenvibex.desktop

import java.io.File

object LanguageDetector {
    // "zh" when the file name (without extension) contains a CJK unified ideograph, else "en".
    fun detectLanguage(path: String): String {
        val name = File(path).nameWithoutExtension
        // Only the file name counts, not directories; only U+4E00..U+9FFF is checked.
        return if (name.any { it in '\u4e00'..'\u9fff' }) "zh" else "en"
    }
}
