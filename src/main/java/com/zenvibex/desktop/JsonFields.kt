/*
 * Reads a quoted string field from JSON text by regex; an empty value comes back as null.
 */
package com.zenvibex.desktop

object JsonFields {
    fun extractField(json: String, field: String): String? {
        val pattern = "\"${field}\"\\s*:\\s*\"([^\"]*)\"".toRegex()
        val match = pattern.find(json)
        return match?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
    }
}
