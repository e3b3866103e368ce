/*
 * Reads and writes small JSON texts with regular expressions rather than a parser. string, long,
 * int and bool each build a pattern for "field": value and take the first match anywhere in the
 * text, even inside a nested object. quote and obj build a flat request body.
 */
package com.zenvibex.util

/**
 * 产品接口用的最小 JSON 读写（与 JsonFields 同一正则风格）：按字段名取第一个匹配的值，
 * 请求体由字段对拼成单层对象。
 */
object JsonText {
    /**
     * Matches a backslash followed either by u and four hex digits or by any one character; string
     * uses it to undo escapes.
     */
    private val escape = Regex("\\\\(u[0-9a-fA-F]{4}|.)")

    /** 字符串转为 JSON 字符串字面量（含引号）。 */
    fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    /** 单层对象：字符串加引号，数字/布尔原样，null 写 null。 */
    fun obj(vararg fields: Pair<String, Any?>): String =
        fields.joinToString(",", "{", "}") { (k, v) ->
            quote(k) + ":" + when (v) {
                null -> "null"
                is String -> quote(v)
                else -> v.toString()
            }
        }

    fun string(json: String, field: String): String? =
        Regex("\"${Regex.escape(field)}\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1)
            ?.let { raw ->
                escape.replace(raw) { m ->
                    val e = m.groupValues[1]
                    when {
                        // Length 5 means u plus four hex digits, so u0041 becomes A.
                        e.length == 5 -> e.substring(1).toInt(16).toChar().toString()
                        e == "n" -> "\n"
                        e == "t" -> "\t"
                        e == "r" -> "\r"
                        else -> e
                    }
                }
            }

    fun long(json: String, field: String): Long? =
        Regex("\"${Regex.escape(field)}\"\\s*:\\s*(-?\\d+)").find(json)?.groupValues?.get(1)?.toLongOrNull()

    fun int(json: String, field: String): Int? = long(json, field)?.toInt()

    fun bool(json: String, field: String): Boolean? =
        Regex("\"${Regex.escape(field)}\"\\s*:\\s*(true|false)").find(json)?.groupValues?.get(1)?.toBoolean()

    /** 数组里不含嵌套花括号的各个对象文本。 */
    fun objects(json: String): List<String> = Regex("\\{[^{}]*}").findAll(json).map { it.value }.toList()
}
