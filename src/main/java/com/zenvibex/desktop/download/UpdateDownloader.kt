/*
 * Downloads an update installer into the system temp directory and can start it with msiexec.
 * downloadUpdate runs on the IO dispatcher and first probes Range support with a one-byte request.
 * It then reuses a file already at full length, or fetches four byte ranges concurrently into
 * .part files and merges them in order. If the probe fails or a chunk exhausts its retries, it
 * falls back to one resumable stream. All requests share one lazily built HttpClient, failures
 * return DownloadPending with partial data kept on disk, and cancellation is rethrown.
 */
package com.zenvibex.desktop.download

import com.zenvibex.desktop.download.DownloadResult.DownloadPending
import com.zenvibex.desktop.download.DownloadResult.DownloadSuccess
import com.zenvibex.update.DownloadUrls
import com.zenvibex.update.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess

/**
 * 安装包下载器：把更新包下载到临时目录。
 *
 * - Range 能力探测：首次请求发 "Range: bytes=0-0"，服务端返回 206 才说明支持 Range，并从
 *   "Content-Range: bytes 0-0/total" 取得总长；其他情形（服务端不支持/被中间层剥离）一律降级单流下载，避免假并行。
 * - 并行分块下载：把文件按字节平均切块，每块一个独立 Range 请求，末块收尾到总长，保证块间无缝隙。
 * - 分块独立写 .part 文件，支持断点续传（已完成块跳过，续块从已下字节继续）。
 * - 全部分块完成后按序拼装为最终 .msi，校验总长一致。
 * - 分块失败时降级单流续传；失败/未完成返回 DownloadPending（取消异常照常抛出）。
 */
object UpdateDownloader {

    /**
     * Size of the read buffer used by both the chunk loop and the single-stream loop.
     */
    private const val BUFFER_SIZE = 64 * 1024
    private const val CONNECT_TIMEOUT_SECONDS = 15L
    private const val REQUEST_TIMEOUT_SECONDS = 30L
    /**
     * Pause between starting msiexec and ending this process in launchInstaller.
     */
    private const val MSI_LAUNCH_DELAY_MS = 1500L

    // 持有单例 HttpClient 的holder — 供单流/并行/探测复用，避免重复建连接池。
    private val httpClientHolder: Lazy<HttpClient> = lazy { createHttpClient() }

    /**
     * Entry point. The probe decides between parallel and single-stream mode. A file already
     * matching the probed length is returned without network reads. If the parallel attempt does
     * not succeed, single-stream mode runs against the same target file.
     */
    suspend fun downloadUpdate(
        info: UpdateInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit = UpdateDownloader::ignoreProgress,
    ): DownloadResult = withContext(Dispatchers.IO) {
        val safeUrl = DownloadUrls.sanitize(info.downloadUrl)
        val targetFile = File(tempDir(), buildInstallerName(info.latestVersion))
        try {
            // Null means the server did not answer 206 with a parsable positive total, so no
            // chunked download is attempted.
            val totalLength = probeTotalLength(safeUrl)
            if (totalLength == null) {
                // Range 探测未获 206（服务端不支持/被剥离），降级单流整跑，不假并行
                LOG.warn("Range 探测未获 206（服务端不支持/被中间层剥离），回退单流下载 url=$safeUrl")
                return@withContext downloadSingleStream(safeUrl, targetFile, onProgress)
            }
            LOG.info("Range 探测成功 total=$totalLength url=$safeUrl")
            // 已完整落盘直接复用，不重复拉取
            if (targetFile.isFile && targetFile.length() == totalLength) {
                LOG.info("已存在完整更新包，直接复用 file=$targetFile")
                onProgress(totalLength, totalLength)
                return@withContext DownloadSuccess(targetFile)
            }
            // 分块下载 + 断点续传
            val parallelResult = downloadParallel(safeUrl, targetFile, totalLength, onProgress)
            if (parallelResult is DownloadSuccess) {
                LOG.info("更新包分块下载完成 file=$targetFile")
                return@withContext parallelResult
            }
            // 分块失败（已重试）降级单流续传重试
            LOG.warn("分块并行下载失败，降级单流续传重试 url=$safeUrl")
            // Passing totalLength makes the fallback judge completion against the probed size. It
            // resumes from whatever targetFile holds, not from the .part files.
            downloadSingleStream(safeUrl, targetFile, onProgress, totalLength)
        } catch (error: Exception) {
            // Cancellation is rethrown so the caller's coroutine cancellation propagates; every
            // other exception becomes DownloadPending.
            if (error is CancellationException) throw error
            LOG.error("更新包下载失败 url=${info.downloadUrl}", error)
            DownloadPending
        }
    }

    // ---- Range 分块下载 + 断点续传 ----

    // 并行分块数
    private const val CHUNK_COUNT = 4
    // 单块最大重试次数
    private const val MAX_CHUNK_ATTEMPTS = 3
    // 重试间隔毫秒（按尝试次数递增）
    private const val RETRY_BACKOFF_MS = 5000L

    // Range 能力探测：Range: bytes=0-0 头；服务端返回 206 说明支持 Range，总长从 Content-Range: bytes 0-0/total 取得；其他情形一律视为不支持 Range，降级单流，避免假并行。
    private fun probeTotalLength(url: String): Long? {
        // Any exception, including timeouts and malformed URLs, turns into null, which downgrades
        // to single-stream mode rather than failing the download.
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                .header("Range", "bytes=0-0")
                .GET()
                .build()
            val response = httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream())
            // The one-byte body is closed at once to release the connection; only the status and
            // headers matter here.
            response.body().use { }
            if (response.statusCode() != HTTP_PARTIAL_CONTENT) {
                LOG.warn("Range 探测响应非 206: status=${response.statusCode()} url=$url")
                return null
            }
            // For "Content-Range: bytes 0-0/5000" this yields 5000. A "*" or non-positive total
            // yields null.
            val totalFromHeader = response.headers().firstValue("Content-Range")
                .map(UpdateDownloader::parseContentRangeTotal)
                .orElse(null)
            if (totalFromHeader == null) {
                LOG.warn("Range 探测 Content-Range 解析失败 url=$url")
            }
            totalFromHeader
        } catch (error: Exception) {
            LOG.warn("Range 探测请求异常 url=$url", error)
            null
        }
    }

    // 并行下载：平均切块每块独立 Range；.part 文件落盘支持断点续传；全部完成后按序拼装为最终 .msi 并校验总长。任一块失败返回 DownloadPending（已落盘的 .part 留待续传）。
    private suspend fun downloadParallel(
        url: String,
        targetFile: File,
        totalLength: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): DownloadResult = supervisorScope {
        // Parts live beside the target, e.g. ZenviBex-x.msi.parts, holding 0.part to 3.part plus
        // total.txt.
        val partsDir = File(targetFile.absolutePath + ".parts")
        val chunkBounds = splitChunks(totalLength)
        var attemptFailed = false
        if (partsDir.isDirectory) {
            // 若 total 未变：不清理，续传；若 total 变了：清理重来
            val prevTotal = runCatching { File(partsDir, "total.txt").readText().trim().toLongOrNull() }.getOrNull()
            // An unreadable or missing total.txt also gives null here, so the directory is wiped
            // and all chunks restart from zero.
            if (prevTotal != totalLength) {
                partsDir.deleteRecursively()
            }
        }
        partsDir.mkdirs()
        // Rewritten on every run so the next run can tell whether its existing .part files match
        // the same total.
        File(partsDir, "total.txt").writeText(totalLength.toString())
        val downloaded = AtomicLong(0)
        // 预计算当前已落盘字节（各块 part 当前长度之和），作为初始进度
        downloaded.getAndAdd(
            (0 until CHUNK_COUNT).sumOf { i ->
                val expected = chunkBounds[i + 1] - chunkBounds[i]
                // Each part's contribution is capped at its chunk length, so an oversized part
                // file cannot push initial progress past the total.
                minOf(File(partsDir, "$i.part").length(), expected)
            },
        )
        onProgress(downloaded.get(), totalLength)
        // Each chunk runs as its own async child. Under supervisorScope, one child failing does
        // not cancel its siblings, so the other parts keep downloading.
        val jobs = (0 until CHUNK_COUNT).map { index ->
            async(Dispatchers.IO) {
                downloadChunk(url, File(partsDir, "$index.part"), chunkBounds[index], chunkBounds[index + 1], downloaded, onProgress, totalLength)
            }
        }
        // Every job is awaited even after a failure, so all chunks get their full retry budget
        // before the round is judged.
        for (job in jobs) {
            try {
                job.await()
            } catch (error: Exception) {
                // 单块耗尽重试等异常，标记本轮失败，已落盘部分保留留待续传
                attemptFailed = true
            }
        }
        // Parts already written remain on disk, and the next call resumes them as long as the
        // total is unchanged.
        if (attemptFailed) {
            return@supervisorScope DownloadPending
        }
        // 按序拼装为最终 .msi
        targetFile.outputStream().buffered().use { output ->
            for (index in 0 until CHUNK_COUNT) {
                // Parts are concatenated in index order into a fresh file, which overwrites any
                // earlier targetFile content.
                File(partsDir, "$index.part").inputStream().buffered().use { input ->
                    input.copyTo(output)
                }
            }
        }
        // 校验合并后文件长度是否完整
        if (targetFile.length() != totalLength) {
            // A length mismatch after merging discards both the merged file and all parts, so the
            // next attempt starts clean.
            targetFile.delete()
            partsDir.deleteRecursively()
            return@supervisorScope DownloadPending
        }
        partsDir.deleteRecursively()
        DownloadSuccess(targetFile)
    }

    // 下载单块到各自 .part：已完成的块跳过；未完成的续传时从已下字节继续；每块最多尝试 3 次；成功后由上层拼装。
    private suspend fun downloadChunk(
        url: String,
        partFile: File,
        start: Long,
        endExclusive: Long,
        downloaded: AtomicLong,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        totalLength: Long,
    ) {
        // Each attempt re-reads the part file length, so bytes written by a failed attempt are
        // kept and the next request starts after them.
        val chunkLength = endExclusive - start
        for (attempt in 1..MAX_CHUNK_ATTEMPTS) {
            // 已存在完整块直接复用（断点续传），不重复计入进度
            val existing = minOf(partFile.length(), chunkLength)
            // A complete part returns without adding to progress, because downloadParallel already
            // counted it.
            if (existing >= chunkLength) {
                return
            }
            try {
                // HTTP ranges are inclusive. For start=0, end=250 and 100 bytes on disk, the
                // header is bytes=100-249.
                val request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                    .header("Range", "bytes=${start + existing}-${endExclusive - 1}")
                    .GET()
                    .build()
                LOG.info("分块下载 attempt=$attempt range=${start + existing}-${endExclusive - 1} part=${partFile}")
                val response = httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream())
                // Anything but 206 counts as a failed attempt. A 200 would carry the whole file
                // and cannot be appended to a part.
                if (response.statusCode() != HTTP_PARTIAL_CONTENT) {
                    response.body().use { }
                    throw IOException("chunk range rejected: HTTP ${response.statusCode()}")
                }
                // The part is opened in append mode, so new bytes follow the existing ones.
                FileOutputStream(partFile, true).buffered().use { output ->
                    response.body().use { input ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var written = existing
                        while (written < chunkLength) {
                            // A cancelled coroutine stops reading, and the catch block below
                            // rethrows instead of retrying.
                            if (!currentCoroutineContext().isActive) {
                                throw IOException("cancelled")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Bytes beyond the chunk end are discarded. With 30 bytes left and a
                            // 65536-byte read, only 30 are written and counted.
                            val take = minOf(read.toLong(), chunkLength - written).toInt()
                            output.write(buffer, 0, take)
                            written += take
                            downloaded.addAndGet(take.toLong())
                            onProgress(downloaded.get(), totalLength)
                        }
                    }
                }
                // 校验块是否写满
                if (partFile.length() < chunkLength) {
                    throw IOException("chunk incomplete: ${partFile.length()}/$chunkLength")
                }
                return
            } catch (error: Exception) {
                // Cancellation in any form escapes immediately. Other errors are logged and
                // retried.
                if (!currentCoroutineContext().isActive || error is CancellationException) {
                    throw error
                }
                LOG.warn("分块下载异常 attempt=$attempt part=${partFile.name} have=${partFile.length()}/$chunkLength", error)
                if (attempt < MAX_CHUNK_ATTEMPTS) {
                    // Backoff grows with the attempt number: 5 s after the first failure, 10 s
                    // after the second, none after the third.
                    delay(RETRY_BACKOFF_MS * attempt)
                }
            }
        }
        // Reached only after three failed attempts. This exception makes the job's await throw in
        // downloadParallel.
        throw IOException("chunk exhausted $MAX_CHUNK_ATTEMPTS attempts: ${partFile.name}")
    }

    // 把 total 按 CHUNK_COUNT 平均切块，返回长度 CHUNK_COUNT+1 的边界数组；最后一块收尾到 total，保证拼装无缝隙。
    private fun splitChunks(totalLength: Long): LongArray {
        // Integer division leaves the remainder in the last chunk. A total of 10 gives boundaries
        // [0, 2, 4, 6, 10].
        val per = totalLength / CHUNK_COUNT
        return LongArray(CHUNK_COUNT + 1) { index ->
            if (index == CHUNK_COUNT) totalLength else index * per
        }
    }

    // ---- 单流续传下载兜底 ----

    private suspend fun downloadSingleStream(
        url: String,
        targetFile: File,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        expectedLength: Long = -1L,
    ): DownloadResult {
        return try {
            // A non-empty target file is treated as a resume point and requested with an
            // open-ended range from its length.
            val existingLength = if (targetFile.isFile) targetFile.length() else 0L
            val resumeDownload = existingLength > 0
            val requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
            if (resumeDownload) {
                requestBuilder.header("Range", "bytes=$existingLength-")
            }
            val response = httpClient().send(requestBuilder.GET().build(), HttpResponse.BodyHandlers.ofInputStream())
            // A resume that gets no 206 cannot be appended, so the partial file is deleted and the
            // whole body is fetched again.
            if (resumeDownload && response.statusCode() != HTTP_PARTIAL_CONTENT) {
                // 续传请求未拿到 206：删除局部文件，改为整包重新下载。
                response.body().use { }
                targetFile.delete()
                // This full request has no Range header and must return 200. It is written from
                // offset 0, so the file is truncated.
                val fullRequest = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS)).GET().build()
                val fullResponse = httpClient().send(fullRequest, HttpResponse.BodyHandlers.ofInputStream())
                if (fullResponse.statusCode() != HTTP_OK) {
                    fullResponse.body().use { }
                    return DownloadPending
                }
                return writeResponseBody(fullResponse, targetFile, offset = 0L, expectedLength, onProgress)
            }
            // A first request must return 200. A 206 on a resumed request falls through and is
            // appended at existingLength.
            if (!resumeDownload && response.statusCode() != HTTP_OK) {
                // 首次请求非 200，本轮失败留给下一次恢复。
                response.body().use { }
                return DownloadPending
            }
            writeResponseBody(response, targetFile, offset = existingLength, expectedLength, onProgress)
        } catch (error: Exception) {
            // 下载失败以 DownloadPending 返回，保留局部文件便于续传
            if (error is CancellationException) throw error
            LOG.warn("单流下载异常（保留续传点）file=$targetFile", error)
            DownloadPending
        }
    }

    /**
     * Streams the body to disk and decides between success and pending. The target is appended
     * when offset is positive and overwritten otherwise.
     */
    private suspend fun writeResponseBody(
        response: HttpResponse<InputStream>,
        targetFile: File,
        offset: Long,
        expectedLength: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): DownloadResult {
        // A resumed (206) body's Content-Length is only the remainder, so the offset is added.
        val totalLength = expectedLength.takeIf { it > 0 }
            ?: response.headers().firstValue("Content-Length").map(UpdateDownloader::parseContentLength).orElse(-1L)
                .let { if (it >= 0L) it + offset else it }
        // Progress starts at the offset, so a resumed download reports bytes already on disk.
        var downloadedLength = offset
        // 取响应的流，落盘后关闭，避免资源泄漏。
        response.body().use { input ->
            FileOutputStream(targetFile, offset > 0L).buffered().use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    if (!currentCoroutineContext().isActive) {
                        // Cancellation here returns DownloadPending rather than throwing, leaving
                        // the written bytes as a resume point.
                        return DownloadPending
                    }
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    downloadedLength += read
                    onProgress(downloadedLength, totalLength)
                }
            }
        }
        // With a known expected length, the file length on disk decides. Otherwise an unknown
        // total of -1 accepts any non-empty file, and a known total must equal the bytes counted.
        val completeDownload = if (expectedLength > 0) targetFile.length() == expectedLength else totalLength <= 0L || downloadedLength == totalLength
        return if (targetFile.length() > 0L && completeDownload) {
            LOG.info("单流下载完成 file=$targetFile len=${targetFile.length()}")
            DownloadSuccess(targetFile)
        } else {
            LOG.warn("单流下载未完成 have=${targetFile.length()} total=$totalLength expected=$expectedLength（保留续传点）")
            DownloadPending
        }
    }

    // ---- 安装拉起 ----

    fun launchInstaller(file: File): Boolean {
        // On success the JVM exits after the delay and never returns. The method returns false
        // when the file is absent or launching throws.
        return try {
            if (!file.isFile) return false
            // Passes the installer's absolute path to msiexec's /i (install) switch.
            ProcessBuilder("msiexec", "/i", file.absolutePath).start()
            Thread.sleep(MSI_LAUNCH_DELAY_MS)
            exitProcess(0)
        } catch (error: Exception) {
            false
        }
    }

    // ---- 工具 ----

    private fun parseContentRangeTotal(value: String): Long? {
        // Takes the text after the last slash, so "bytes 0-0/8192" gives 8192. A zero or negative
        // total counts as unparsable.
        val slash = value.substringAfterLast('/')
        return slash.toLongOrNull()?.takeIf { it > 0 }
    }

    /**
     * -1 marks an unknown length, which writeResponseBody treats as no total for progress and
     * completion.
     */
    private fun parseContentLength(value: String): Long = value.toLongOrNull() ?: -1L

    private fun tempDir(): File = File(System.getProperty("java.io.tmpdir"))

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g. "1.2
     * rc" gives ZenviBex-1.2_rc.msi. A blank result falls back to "unknown".
     */
    private fun buildInstallerName(version: String): String = "ZenviBex-${version.replace(INVALID_FILENAME_CHARS, "_").ifBlank { "unknown" }}.msi"

    private fun ignoreProgress(downloaded: Long, total: Long) = Unit

    private fun httpClient(): HttpClient = httpClientHolder.value

    /**
     * Redirects are followed except from HTTPS to HTTP, and HTTP/1.1 is forced for every request.
     */
    private fun createHttpClient(): HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .version(HttpClient.Version.HTTP_1_1)
        .build()

    // 整包下载成功的状态码；服务端不支持 Range 或被中间层剥离时也返回 200。206：Range 请求成功返回。
    private const val HTTP_OK = 200

    /**
     * Status for a successful Range request. The probe, every chunk request and any resumed
     * single-stream request require it.
     */
    private const val HTTP_PARTIAL_CONTENT = 206

    /**
     * Matches any single character not allowed in the installer file name.
     */
    private val INVALID_FILENAME_CHARS = "[^A-Za-z0-9._-]".toRegex()

    private val LOG = LoggerFactory.getLogger(UpdateDownloader::class.java)
}
