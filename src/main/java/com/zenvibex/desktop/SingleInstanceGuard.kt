/*
 * Uses a loopback TCP port as a lock so that only one copy of each app version runs at a time.
 * tryAcquire either binds the port and starts a daemon thread running acceptLoop, or gets a
 * BindException, connects to the current holder, sends it a focus message and returns false.
 * acceptLoop reads each message to end of stream, stores any path after the F: prefix in
 * StatusHolder.openRequest, then calls onFocusRequest on the guard thread. onFocusRequest is read
 * again for each connection, so it can be set after tryAcquire has returned.
 */
package com.zenvibex.desktop

import com.zenvibex.desktop.download.DesktopUpdateManager
import org.slf4j.Logger
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * 单实例守卫：启动时在回环端口（[BASE_PORT] + 应用版本号）上监听，作为单实例锁。
 *
 * bind 失败说明已有实例运行，本实例连接既有实例请求聚焦主窗口
 * （可用 F: 前缀携带路径）后退出。
 * fail-open：守卫自身异常时放行。
 */
object SingleInstanceGuard {
    /**
     * With version code 42 the lock port is 57142, so two builds with different version codes use
     * different ports and do not block each other.
     */
    const val BASE_PORT = 57100

    private const val FOCUS_PREFIX = "F:"

    /**
     * 既有实例收到第二实例连接时，在 acceptLoop 线程上调用的回调。
     */
    @Volatile
    var onFocusRequest: (() -> Unit)? = null

    /** 锁端口随应用版本号偏移；取版本号失败时偏移为 0。 */
    private val lockPort: Int =
        BASE_PORT +
            runCatching { DesktopUpdateManager.getAppVersionCode() }
                .getOrDefault(0)

    /**
     * 尝试占用单实例锁端口。
     *
     * @param focusPath 非 null 时以 F: 前缀发送给既有实例。
     * @return true=本实例为主实例可继续启动；false=已有实例运行，
     *   调用方应 return 退出。
     */
    fun tryAcquire(
        logger: Logger?,
        focusPath: String? = null,
    ): Boolean =
        try {
            // bind 立即成功或抛 BindException（端口已被占用）；非阻塞。
            val socket =
                ServerSocket(
                    lockPort,
                    4,
                    InetAddress.getLoopbackAddress(),
                )

            // 守护线程接受第二实例连接。
            Thread { acceptLoop(socket) }.apply {
                // The thread is a daemon so it does not keep the JVM running after the app exits.
                isDaemon = true
                name = "single-instance-guard"
                start()
            }
            logger?.info("单实例守卫：端口 {} 已占用（本实例为主实例）", lockPort)
            true
        } catch (e: BindException) {
            // 端口已占用 → 已有实例运行
            // 通知既有实例请求聚焦主窗口；用 F: 前缀携带本实例 focusPath(若有)。
            runCatching {
                Socket(InetAddress.getLoopbackAddress(), lockPort).use {
                    val out = it.getOutputStream()
                    if (focusPath != null) {
                        out.write((FOCUS_PREFIX + focusPath).toByteArray(Charsets.UTF_8))
                    } else {
                        // Without a path a single byte 1 is sent. It has no F: prefix, so the
                        // primary instance only calls onFocusRequest.
                        out.write(1)
                    }
                    out.flush()
                }
            }
            // runCatching swallows any failure to connect or write, and false is still returned.
            false
        } catch (e: Exception) {
            // 守卫自身异常 → fail-open 放行
            logger?.warn("单实例守卫异常（fail-open 允许启动）: {}", e.toString())
            true
        }

    /**
     * 接受第二实例连接：F: 前缀的消息将其后的路径写入 StatusHolder，
     * 然后调用 onFocusRequest。
     */
    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            try {
                // readBytes below blocks until the client closes its side, which the second
                // instance does when its use block ends.
                socket.accept().use { client ->
                    val msg = client.getInputStream().readBytes().toString(Charsets.UTF_8)
                    if (msg.startsWith(FOCUS_PREFIX)) {
                        StatusHolder.openRequest.value =
                            msg.substring(FOCUS_PREFIX.length)
                    }
                    // Runs for every connection, whether or not it carried a path.
                    onFocusRequest?.invoke()
                }
            } catch (e: Exception) {
                // 忽略单次连接异常；socket 关闭后循环结束
            }
        }
    }
}
