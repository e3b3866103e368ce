/*
 * Walks from t down its cause chain and returns the sentence for the first exception of a known
 * network type. If none matches, it falls back to t's own non-blank message, or else to its class
 * simple name.
 */
package com.zenvibex.util

import java.net.BindException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpTimeoutException
import javax.net.ssl.SSLException

/** 把网络等异常转成给用户看的中文句子。 */
object FriendlyErrors {
    fun describe(t: Throwable): String {
        var cause: Throwable? = t
        while (cause != null) {
            when (cause) {
                is UnknownHostException -> return "无法解析服务器地址，请检查网络连接"
                is BindException -> return "端口已被占用，请关闭占用该端口的程序后重试"
                is HttpConnectTimeoutException, is SocketTimeoutException, is HttpTimeoutException ->
                    return "连接超时，请稍后重试"
                is ConnectException -> return "无法连接服务器，请稍后重试"
                is SSLException -> return "安全连接失败，请检查系统时间或网络环境"
            }
            cause = cause.cause
        }
        // A null or blank message falls through: an IOException with message "" yields
        // "IOException".
        return t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
    }
}
