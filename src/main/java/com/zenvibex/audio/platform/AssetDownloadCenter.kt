package com.zenvibex.audio.platform

import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.util.JsonText
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 资源下载中心（工具箱「资源下载」与 AI 底座模型共用）。
 *
 * 资源清单取自服务端 `GET /api/assets/manifest?platform=desktop`，缓存为 ~/.zenvibex/assets/manifest.json，
 * 连不上时用缓存。资源的文件都在目标目录（~/.zenvibex/<targetDir>）且大小一致即为就绪。
 * 下载队列串行：每个文件先写 ~/.zenvibex/downloads/<文件名>.part，中断后用 Range 续传，校验 sha256 后移入
 * 目标目录，zip 包解压到目标目录。30 秒收不到数据视为停滞；每次失败都通知失败监听者，并把资源排到队尾
 * 自动重试，共 [MAX_ATTEMPTS] 次。
 */
object AssetDownloadCenter {
    data class AssetItem(
        val id: String,
        val name: String,
        val approxSize: String,
        val description: String,
        val status: AssetStatus,
    )

    sealed class AssetStatus {
        object NotDownloaded : AssetStatus()
        object Queued : AssetStatus()
        data class Downloading(
            val downloaded: Long,
            val total: Long,
            val speedBytesPerSec: Long,
            val etaSeconds: Long,
        ) : AssetStatus()
        object Extracting : AssetStatus()
        object Ready : AssetStatus()
        data class Failed(val message: String) : AssetStatus()
    }

    /** 一次失败的下载尝试。 */
    data class ResourceDownloadFailure(
        val id: String,
        val name: String,
        val attempt: Int,
        val maxAttempts: Int,
        val stalled: Boolean,
        val message: String,
        val stack: String,
    )

    private class AssetFile(val name: String, val url: String, val size: Long, val sha256: String)

    private class Asset(
        val id: String,
        val name: String,
        val approxSize: String,
        val description: String,
        val targetDir: String,
        val zip: Boolean,
        val files: List<AssetFile>,
    )

    private const val TAG = "AssetDownloadCenter"
    private const val MAX_ATTEMPTS = 3
    private const val STALL_MS = 30_000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableItems = MutableStateFlow<List<AssetItem>>(emptyList())
    val items: StateFlow<List<AssetItem>> = mutableItems.asStateFlow()

    @Volatile
    private var catalogue: List<Asset> = emptyList()

    /** 下载队列，队头正在下载；读写都在它的锁内。 */
    private val queue = ArrayList<String>()
    private var worker: Job? = null
    private val attempts = ConcurrentHashMap<String, Int>()

    /** 正在下载/解压的资源的进度，以及用尽重试的失败。 */
    private val live = ConcurrentHashMap<String, AssetStatus>()

    @Volatile
    private var failureListener: ((ResourceDownloadFailure) -> Unit)? = null

    private fun root() = File(System.getProperty("user.home") ?: ".", ".zenvibex")

    fun setFailureListener(listener: (ResourceDownloadFailure) -> Unit) {
        failureListener = listener
    }

    fun queueOrderSnapshot(): List<String> = synchronized(queue) { queue.toList() }

    /** 已失败的尝试次数（成功或重新加入时清零）。 */
    fun attemptOf(id: String): Int = attempts[id] ?: 0

    /** 重新取清单，按磁盘刷新各资源的状态。 */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        val cache = File(root(), "assets/manifest.json")
        val fetched = BuyUrlConfig.serverBase()?.let { base ->
            runCatching {
                val conn = URL("$base/api/assets/manifest?platform=desktop").openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                try {
                    if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                    conn.inputStream.use { it.readBytes().decodeToString() }
                } finally {
                    conn.disconnect()
                }
            }.onFailure { PlatformLog.w(TAG, "资源清单获取失败：${it.message}") }.getOrNull()
        }
        if (fetched != null) {
            cache.parentFile.mkdirs()
            cache.writeText(fetched)
        }
        (fetched ?: cache.takeIf { it.isFile }?.readText())?.let { catalogue = parse(it) }
        publish()
    }

    /** 把尚未就绪、不在队列中的资源排到队尾；用尽重试而失败的资源重新计数。 */
    fun enqueue(ids: List<String>) {
        synchronized(queue) {
            for (id in ids) {
                val asset = catalogue.find { it.id == id } ?: continue
                if (id in queue || isReady(asset)) continue
                attempts.remove(id)
                live.remove(id)
                queue += id
            }
            if (worker == null && queue.isNotEmpty()) worker = scope.launch { runQueue() }
        }
        publish()
    }

    private fun runQueue() {
        while (true) {
            val id = synchronized(queue) { queue.firstOrNull() ?: null.also { worker = null } } ?: return
            val asset = catalogue.find { it.id == id }
            try {
                download(checkNotNull(asset) { "资源已不在清单中" })
                synchronized(queue) { queue.remove(id) }
                attempts.remove(id)
                live.remove(id)
            } catch (e: Exception) {
                val attempt = (attempts[id] ?: 0) + 1
                val stalled = e is SocketTimeoutException
                val message = if (stalled) "下载停滞超过 30 秒" else e.message ?: e::class.java.simpleName
                synchronized(queue) {
                    queue.remove(id)
                    if (attempt < MAX_ATTEMPTS) {
                        attempts[id] = attempt
                        live.remove(id)
                        queue += id
                    } else {
                        attempts.remove(id)
                        live[id] = AssetStatus.Failed(message)
                    }
                }
                PlatformLog.w(TAG, "资源 $id 第 $attempt 次下载失败：$message")
                failureListener?.invoke(
                    ResourceDownloadFailure(id, asset?.name ?: id, attempt, MAX_ATTEMPTS, stalled, message, e.stackTraceToString()),
                )
            }
            publish()
        }
    }

    private fun download(asset: Asset) {
        val dir = File(root(), asset.targetDir).apply { mkdirs() }
        val downloads = File(root(), "downloads").apply { mkdirs() }
        val total = asset.files.sumOf { it.size }
        var done = 0L
        var tickAt = System.nanoTime()
        var tickBytes = -1L
        for (file in asset.files) {
            if (!fileReady(dir, file)) {
                val part = File(downloads, "${file.name}.part")
                fetch(file, part) { have ->
                    val now = System.nanoTime()
                    if (tickBytes < 0 || now - tickAt >= 500_000_000L) {
                        val speed = if (tickBytes < 0) 0L else (done + have - tickBytes) * 1_000_000_000L / (now - tickAt)
                        tickAt = now
                        tickBytes = done + have
                        val eta = if (speed > 0) (total - done - have) / speed else 0L
                        live[asset.id] = AssetStatus.Downloading(done + have, total, speed, eta)
                        publish()
                    }
                }
                if (asset.zip) {
                    live[asset.id] = AssetStatus.Extracting
                    publish()
                    unzip(part, dir)
                    File(dir, "${file.name}.unpacked").createNewFile()
                    part.delete()
                } else {
                    Files.move(part.toPath(), File(dir, file.name).toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
            done += file.size
        }
    }

    /** 把 [file] 下载到 [part]：已有部分用 Range 续传；不完整或校验不符时抛出。 */
    private fun fetch(file: AssetFile, part: File, onBytes: (Long) -> Unit) {
        var have = part.length()
        if (have < file.size) {
            val conn = URL(file.url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = STALL_MS
            if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
            try {
                when (conn.responseCode) {
                    206 -> {}
                    200 -> have = 0
                    else -> throw IOException("HTTP ${conn.responseCode}：${file.name}")
                }
                FileOutputStream(part, have > 0).use { out ->
                    conn.inputStream.use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            have += n
                            onBytes(have)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
        if (have != file.size) throw IOException("传输中断：${file.name}（$have/${file.size} 字节）")
        if (file.sha256.isNotEmpty() && !sha256(part).equals(file.sha256, ignoreCase = true)) {
            part.delete()
            throw IOException("校验失败：${file.name}")
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return HexFormat.of().formatHex(md.digest())
    }

    private fun unzip(zip: File, dir: File) {
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val out = File(dir, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile.mkdirs()
                    out.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }

    private fun fileReady(dir: File, f: AssetFile) =
        File(dir, f.name).length() == f.size || File(dir, "${f.name}.unpacked").exists()

    private fun isReady(asset: Asset) =
        asset.files.isNotEmpty() && asset.files.all { fileReady(File(root(), asset.targetDir), it) }

    private fun publish() {
        val queued = queueOrderSnapshot()
        mutableItems.value = catalogue.map { a ->
            val status = live[a.id] ?: when {
                a.id in queued -> AssetStatus.Queued
                isReady(a) -> AssetStatus.Ready
                else -> AssetStatus.NotDownloaded
            }
            AssetItem(a.id, a.name, a.approxSize, a.description, status)
        }
    }

    /** 清单是对象数组，每项的 files 又是对象数组：先把内层数组换成编号，再逐项取字段。 */
    private fun parse(json: String): List<Asset> {
        val arrays = ArrayList<String>()
        val flat = Regex("\\[([^\\[\\]]*)]").replace(json) { m ->
            arrays += m.groupValues[1]
            "\"#${arrays.size - 1}\""
        }
        return JsonText.objects(flat).mapNotNull { item ->
            val id = JsonText.string(item, "id") ?: return@mapNotNull null
            val files = JsonText.string(item, "files")?.removePrefix("#")?.toIntOrNull()
                ?.let { JsonText.objects(arrays[it]) }.orEmpty()
            Asset(
                id = id,
                name = JsonText.string(item, "name") ?: id,
                approxSize = JsonText.string(item, "approxSize").orEmpty(),
                description = JsonText.string(item, "description").orEmpty(),
                targetDir = JsonText.string(item, "targetDir") ?: "models",
                zip = JsonText.string(item, "unpack") == "zip",
                files = files.map { f ->
                    AssetFile(
                        JsonText.string(f, "name").orEmpty(),
                        JsonText.string(f, "url").orEmpty(),
                        JsonText.long(f, "size") ?: -1L,
                        JsonText.string(f, "sha256").orEmpty(),
                    )
                },
            )
        }
    }
}
