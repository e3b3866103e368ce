/*
 * Under the stub property, getLine hands out a fresh PacedClip each time, whose daemon thread
 * sleeps the audio's length before sending STOP.
 */
package com.zenvibex.audio.platform

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.Line
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.spi.MixerProvider
import kotlin.concurrent.thread

/**
 * 替身：代替声卡上 javax.sound 的 Clip（没有声卡的机器、CI），供单曲试听（SingleTrackPlayer）用。
 * 设置 `-Dzenvibex.audio.out=stub` 时提供一个只给出 Clip 的混音器：open 读完整段音频并丢弃声音，
 * start 后按这段音频的真实时长"播放"，开始时发 START，播完或 stop 时发 STOP。
 * 由 javax.sound 的 MixerProvider 服务找到（stubs/resources/META-INF/services）；Mixer 与 Clip 是动态代理，
 * 只答 AudioSystem 与 SingleTrackPlayer 调用的成员。
 */
class PacedClipMixerProvider : MixerProvider() {
    private val info = object : Mixer.Info("ZenviBex stub mixer", "ZenviBex", "无声卡时的 Clip 替身", "1.0") {}

    private val mixer = proxy<Mixer> { name, args ->
        when (name) {
            "isLineSupported" -> (args[0] as Line.Info).lineClass == Clip::class.java
            "getMaxLines" -> AudioSystem.NOT_SPECIFIED
            "getLine" -> PacedClip().line
            else -> throw UnsupportedOperationException(name)
        }
    }

    override fun getMixerInfo(): Array<Mixer.Info> =
        if (System.getProperty("zenvibex.audio.out") == "stub") arrayOf(info) else emptyArray()

    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info === this.info) mixer else throw IllegalArgumentException("不是替身混音器")
}

/** 按真实时长计时的 Clip：声音丢弃，只发 START/STOP/CLOSE 事件。 */
private class PacedClip {
    private val listeners = CopyOnWriteArrayList<LineListener>()
    private var lengthMs = 0L
    private var playing: Thread? = null

    /**
     * Unlike a real Clip, open here sends no OPEN event, and only the AudioInputStream overload of
     * open is handled.
     */
    val line: Clip = proxy { name, args ->
        when (name) {
            "open" -> (args[0] as AudioInputStream).let { lengthMs = (it.readAllBytes().size / it.format.frameSize * 1000L / it.format.frameRate).toLong() }
            "addLineListener" -> listeners.add(args[0] as LineListener)
            "start" -> start()
            "stop" -> stop()
            "close" -> { stop(); fire(LineEvent.Type.CLOSE) }
            else -> throw UnsupportedOperationException(name)
        }
    }

    /**
     * A real Clip resumes from where stop left it, but here every start sleeps the whole length
     * again.
     */
    @Synchronized
    private fun start() {
        if (playing != null) return
        fire(LineEvent.Type.START)
        playing = thread(isDaemon = true, name = "stub-clip") {
            try {
                Thread.sleep(lengthMs)
            } catch (_: InterruptedException) {
                return@thread
            }
            stop()
        }
    }

    @Synchronized
    private fun stop() {
        val current = playing ?: return
        playing = null
        if (current !== Thread.currentThread()) current.interrupt()
        fire(LineEvent.Type.STOP)
    }

    private fun fire(type: LineEvent.Type) = listeners.forEach { it.update(LineEvent(line, type, AudioSystem.NOT_SPECIFIED.toLong())) }
}

/** 只实现 [answer] 所答成员的接口代理；equals/hashCode/toString 按身份。 */
private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(PacedClipMixerProvider::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
        when (method.name) {
            "equals" -> self === args?.get(0)
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "${T::class.java.simpleName}（替身）"
            else -> answer(method.name, args ?: emptyArray())
        }
    } as T
