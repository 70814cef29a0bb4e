/*
 * Reports OS name, architecture, RAM and a host/user identifier, and formats elapsed time for
 * display. Lookups that can throw are wrapped in runCatching with a fixed fallback.
 */
package com.tordetia.app.platform

import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

object DesktopInfo {
    val osName: String = System.getProperty("os.name") ?: "unknown"
    val arch: String = System.getProperty("os.arch") ?: "unknown"
    val is64BitSupported: Boolean = listOf("amd64", "x86_64", "aarch64", "arm64").any { arch.contains(it) }

    fun totalRamMb(): Long = runCatching {
        val bean = ManagementFactory.getOperatingSystemMXBean()
                as com.sun.management.OperatingSystemMXBean
        // Converts bytes to megabytes. If the cast to the com.sun bean or the call fails, 8192 is
        // returned.
        bean.totalMemorySize / (1024 * 1024)
    }.getOrDefault(8192L)

    val model: String get() = "$osName ($arch)"

    fun machineId(): String = runCatching {
        InetAddress.getLocalHost().hostName + "/" + System.getProperty("user.name")
    }.getOrDefault("unknown")

    fun relativeTime(ts: Long, now: Long = System.currentTimeMillis()): String {
        // Future timestamps clamp to zero and read as just now. For example, 90 minutes gives 1 h
        // ago, 30 hours gives yesterday, 3 days gives 3 days ago, and 8 days prints the local date
        // as yyyy-MM-dd.
        val delta = Duration.ofMillis((now - ts).coerceAtLeast(0))
        val mins = delta.toMinutes()
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "$mins min ago"
            delta.toHours() < 24 -> "${delta.toHours()} h ago"
            delta.toDays() < 2 -> "yesterday"
            delta.toDays() < 7 -> "${delta.toDays()} days ago"
            else -> Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        }
    }
}
