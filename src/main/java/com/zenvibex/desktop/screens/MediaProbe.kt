/*
 * Reports a file's size and, where it can, its playback duration in milliseconds. readMediaInfo
 * pairs the file length with getDurationMillis, which picks a method by lowercased extension. WAV
 * headers are parsed from the byte stream, MP3 and MP4 are sent to an external ffprobe process,
 * and any other extension gives null. Errors while parsing or probing become a null duration
 * instead of an exception.
 */
package com.zenvibex.desktop.screens

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit

object MediaProbe {
    fun readMediaInfo(file: File): FileMeta {
        val sizeBytes = file.length()
        val durationMs = getDurationMillis(file)
        return FileMeta(sizeBytes, durationMs)
    }

    fun getDurationMillis(file: File): Long? =
        when (file.extension.lowercase()) {
            "wav" -> parseWavDurationMillis(file)
            "mp3", "mp4" -> probeDurationViaFfprobe(file)
            else -> null
        }

    private fun parseWavDurationMillis(file: File): Long? =
        runCatching {
            // The use block closes the stream on every return path, and runCatching turns any IO
            // error into null.
            FileInputStream(file).use { input ->
                readWavDurationMillis(input)
            }
        }.getOrNull()

    // Walks the RIFF chunks; duration is the data chunk size divided by the byte rate from the fmt chunk.
    private fun readWavDurationMillis(input: InputStream): Long? {
        // The 12-byte header is "RIFF", a 4-byte size, then "WAVE"; a short read or a mismatch
        // gives null.
        val riffHeader = ByteArray(12)
        if (input.read(riffHeader) != 12) return null
        val riff = String(riffHeader, 0, 4, Charsets.US_ASCII)
        val wave = String(riffHeader, 8, 4, Charsets.US_ASCII)
        if (riff != "RIFF" || wave != "WAVE") return null

        // byteRate stays 0 until a fmt chunk has been read.
        var byteRate: Long = 0
        // The loop ends only by returning; once the stream runs out, the 8-byte read comes up
        // short and the result is null.
        while (true) {
            val subHeader = ByteArray(8)
            if (input.read(subHeader) != 8) return null
            val subId = String(subHeader, 0, 4, Charsets.US_ASCII)
            // Masking makes the size unsigned, so sizes of 2^31 bytes or more do not turn
            // negative.
            val subSize = subHeader.readLeInt32(4).toLong() and 0xffffffffL

            when (subId) {
                "fmt " -> {
                    // At most 32 bytes of the fmt body are read; the byte rate sits at offset 8,
                    // after the format tag, channel count and sample rate.
                    val fmt = ByteArray(minOf(subSize.toInt(), 32))
                    if (input.read(fmt) != fmt.size) return null
                    if (fmt.size >= 12) byteRate = fmt.readLeInt32(8).toLong() and 0xffffffffL
                    if (subSize > fmt.size) input.skip(subSize - fmt.size)
                    // RIFF chunks are padded to an even length, so an odd size is followed by one
                    // pad byte.
                    if (subSize % 2 == 1L) input.skip(1L)
                }
                "data" -> {
                    // A data chunk that comes before any fmt chunk is skipped, and the search
                    // continues for a later one.
                    if (byteRate <= 0) {
                        input.skip(subSize + (subSize % 2))
                        continue
                    }
                    // For example, 1,764,000 data bytes at 176,400 bytes per second gives 10,000
                    // ms; the integer division truncates.
                    return (subSize * 1000L) / byteRate
                }
                else -> input.skip(subSize + (subSize % 2))
            }
        }
    }

    fun findFfprobeExecutable(): String? {
        val osName = System.getProperty("os.name").lowercase()
        val isWindows = osName.contains("windows")
        val probeBinary = if (isWindows) "ffprobe.exe" else "ffprobe"

        // The lookup order is: an executable under ~/.zenvibex/bin, then a bundled resource
        // extracted there, then PATH. The first hit wins.
        val zenvibexBin = File(System.getProperty("user.home"), ".zenvibex/bin")
        val zenvibexProbe = File(zenvibexBin, probeBinary)
        if (zenvibexProbe.exists() && zenvibexProbe.canExecute()) {
            return zenvibexProbe.absolutePath
        }

        // Reached only when no executable already exists in the per-user bin directory.
        val resource = javaClass.classLoader?.getResourceAsStream("ffprobe/$probeBinary")
        if (resource != null) {
            resource.use { stream ->
                zenvibexBin.mkdirs()
                val target = File(zenvibexBin, probeBinary)
                // An existing non-empty copy is kept as it is; the resource is written only when
                // the target is missing or zero-length.
                if (!target.exists() || target.length() == 0L) {
                    target.outputStream().use { out -> stream.copyTo(out) }
                }
                target.setExecutable(true)
                return target.absolutePath
            }
        }

        // A missing PATH skips this scan, and blank entries are ignored.
        System.getenv("PATH")?.split(File.pathSeparator)?.forEach { dir ->
            if (dir.isNotBlank()) {
                val candidate = File(dir, probeBinary)
                if (candidate.exists() && candidate.canExecute()) return candidate.absolutePath
            }
        }
        return null
    }

    private fun probeDurationViaFfprobe(file: File): Long? {
        return runCatching {
            // Because runCatching is inline, this return exits probeDurationViaFfprobe directly
            // with null.
            val probeExe = findFfprobeExecutable() ?: return null
            val process = ProcessBuilder(
                probeExe,
                "-v", "error",
                "-show_entries", "format=duration",
                "-of", "csv=p=0",
                file.absolutePath
            ).redirectErrorStream(true).start()

            // After 15 seconds without exit, the probe is killed and the duration is null instead
            // of blocking the caller.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            // Because stderr is merged into stdout, a non-zero exit is rejected before the output
            // is parsed.
            if (process.exitValue() != 0) return null

            val durationText = process.inputStream.bufferedReader().readText().trim()
            // Output such as "12.345" becomes 12345 ms. Text that is not a number gives null.
            durationText.toDoubleOrNull()?.let { (it * 1000).toLong() }
        }.getOrNull()
    }

    /**
     * Little-endian: the byte at index is least significant, so bytes 0x10, 0, 0, 0 give 16.
     */
    private fun ByteArray.readLeInt32(index: Int): Int =
        (this[index].toInt() and 0xff) or
            ((this[index + 1].toInt() and 0xff) shl 8) or
            ((this[index + 2].toInt() and 0xff) shl 16) or
            ((this[index + 3].toInt() and 0xff) shl 24)
}
