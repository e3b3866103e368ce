/*
 * One deadline paces output: each write extends it by the bytes' play time, then sleeps until it.
 */
package com.zenvibex.audio.platform

/**
 * 替身：代替声卡（没有声卡的机器、CI）。丢弃写入的 PCM，但像声卡一样按实时节奏阻塞写入：
 * 每次写入等到这段声音"播完"才返回，写得晚了就从此刻接着播。由 ServiceLoader 找到
 * （stubs/resources/META-INF/services）。
 */
class PacedAudioOutput : AudioOutput {
    /** 已写入的声音播完的时刻（System.nanoTime）。 */
    private var playedUntil = 0L

    override fun open() {
        playedUntil = System.nanoTime()
    }

    override fun write(pcm: ByteArray, offset: Int, length: Int) {
        playedUntil = maxOf(playedUntil, System.nanoTime()) +
            length / AudioOutput.FRAME_BYTES * 1_000_000_000L / AudioOutput.SAMPLE_RATE
        drain()
    }

    override fun drain() {
        val waitMs = (playedUntil - System.nanoTime()) / 1_000_000
        if (waitMs > 0) Thread.sleep(waitMs)
    }

    override fun close() {}
}
