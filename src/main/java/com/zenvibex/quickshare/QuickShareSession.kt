/*
 * Runs a local HTTP server for sending rendered WAV files over the LAN. listShareable supplies
 * (key, file) pairs, and the session snapshots them into a volatile map that request threads read.
 * start stops any previous server, takes a fresh snapshot and binds an OS-chosen port. Every
 * request goes through one handler, which serves an HTML index, a file download with optional
 * single-range support, or a 404, and always closes the exchange.
 */
package com.zenvibex.quickshare

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object QuickShareServer {
    /** 学唱成品目录（renders/）下的 WAV：(成品标识 = 去扩展名的文件名, 文件)，按名排序；目录不存在时为空。 */
    fun listShareable(dir: File): List<Pair<String, File>> =
        dir.listFiles { f -> f.isFile && f.extension.equals("wav", ignoreCase = true) }.orEmpty()
            .sortedBy { it.name }
            .map { it.nameWithoutExtension to it }
}

/**
 * 面对面快传会话：在给定地址的空闲端口上起 JDK HttpServer。
 * `GET /` 列出文件（HTML，附邀请码），`GET /f/<key>` 下载文件（支持单段 Range）。
 * 文件列表由 [entries] 提供，[updateFiles] 时重新读取。
 */
class QuickShareSession(
    private val inviteCode: String,
    private val entries: () -> List<Pair<String, File>>,
) {
    data class Started(val url: String)

    /**
     * Volatile because updateFiles can replace the map while handler threads are reading it.
     */
    @Volatile
    private var files: Map<String, File> = emptyMap()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** 绑定失败时抛出（如 BindException）。 */
    @Synchronized
    fun start(inet: InetAddress): Started {
        // Stopping first means a second start replaces the running server rather than leaving two
        // running.
        stop()
        updateFiles()
        // Port 0 lets the OS pick a free port. A backlog of 0 means the system default.
        val srv = HttpServer.create(InetSocketAddress(inet, 0), 0)
        // Daemon threads so that an open share does not keep the JVM alive at exit.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "quick-share").apply { isDaemon = true } }
        srv.executor = pool
        // A single root context matches every path. Handler exceptions are dropped, and the
        // exchange is always closed, so a failed request ends the connection rather than hanging.
        srv.createContext("/") { ex -> try { handle(ex) } catch (_: Exception) { } finally { ex.close() } }
        srv.start()
        server = srv
        executor = pool
        // Uses the actual bound port, which is known only after create.
        return Started("http://${inet.hostAddress}:${srv.address.port}/")
    }

    @Synchronized
    fun stop() {
        // A delay of 0 closes the server without waiting for exchanges still in progress.
        // shutdownNow then interrupts the pool's threads.
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    fun updateFiles() {
        // With duplicate keys, toMap keeps the last pair.
        files = entries().toMap()
    }

    private fun handle(ex: HttpExchange) {
        // getPath is already percent-decoded. This is why the %20-encoded keys written in the
        // index links map straight back to map keys.
        val path = ex.requestURI.path
        // A key whose file was deleted since the last snapshot gets a 404 rather than an error.
        val file = if (path.startsWith("/f/")) files[path.removePrefix("/f/")]?.takeIf { it.isFile } else null
        when {
            path == "/" -> {
                val html = buildString {
                    append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>面对面快传</title></head><body>")
                    append("<h3>面对面快传</h3><ul>")
                    for ((key, f) in files) {
                        append("<li><a href=\"/f/").append(encode(key)).append("\">").append(escapeHtml(f.name))
                            .append("</a> (").append(f.length() / 1024).append(" KB)</li>")
                    }
                    append("</ul><p>好友邀请码：").append(escapeHtml(inviteCode)).append("</p></body></html>")
                }.toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.sendResponseHeaders(200, html.size.toLong())
                ex.responseBody.write(html)
            }
            file != null -> serveFile(ex, file)
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun serveFile(ex: HttpExchange, file: File) {
        val total = file.length()
        var start = 0L
        var end = total - 1
        var status = 200
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.responseHeaders.add("Content-Disposition", "attachment; filename*=UTF-8''" + encode(file.name))
        // Only one range matches. A list such as "bytes=0-1,5-6" fails matchEntire and gets the
        // full file with status 200.
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range")?.trim().orEmpty())
        // "bytes=-" has no numbers at all and is treated as no range.
        if (range != null && range.value != "bytes=-") {
            val (from, to) = range.destructured
            if (from.isEmpty()) {
                // Suffix form. With 1000 bytes, "bytes=-200" gives start 800. "bytes=-5000" gives
                // -4000, which the next step clamps to 0.
                start = total - to.toLong()
            } else {
                start = from.toLong()
                // With 1000 bytes, "bytes=100-5000" clamps end to 999. "bytes=100-" keeps end at
                // 999.
                if (to.isNotEmpty()) end = minOf(to.toLong(), total - 1)
            }
            if (start < 0) start = 0
            // Example: "bytes=500-100", or any start at or past the file size, gets 416 with the
            // total size.
            if (start > end) {
                ex.responseHeaders.add("Content-Range", "bytes */$total")
                ex.sendResponseHeaders(416, -1)
                return
            }
            status = 206
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$total")
        }
        val length = end - start + 1
        // An empty file gives a length of 0. Sending -1 there means no body, because 0 would
        // signal a chunked response.
        ex.sendResponseHeaders(status, if (length > 0) length else -1)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                // Stops early if the file shrank after total was read. The client then receives
                // fewer bytes than declared.
                if (read < 0) break
                ex.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+". Replacing them with %20 makes
     * the result valid in URL paths and in the RFC 5987 filename* parameter.
     */
    private fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
