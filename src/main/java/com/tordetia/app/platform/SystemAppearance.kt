package com.tordetia.app.platform

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import kotlin.io.readText

/**
 * Reads the operating system's appearance.
 *
 * Windows exposes it under
 * `HKCU\Software\Microsoft\Windows\CurrentVersion\Themes\Personalize\AppsUseLightTheme`
 * (`0` = dark, `1` = light). The value is polled to notice changes.
 */
object SystemAppearance {

    /**
     * Current system dark-mode flag. Null on non-Windows or if it can't be read.
     */
    fun currentOsDarkTheme(): Boolean? {
        if (!DesktopInfo.osName.contains("Windows", ignoreCase = true)) return null
        return try {
            queryWindowsAppTheme()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * A stream of the OS dark-mode flag that emits the current value first (or [initial] if it
     * can't be read) and then again whenever it changes. On non-Windows it only emits [initial].
     */
    fun observeOsDarkTheme(initial: Boolean, intervalMs: Long = POLL_INTERVAL_MS): Flow<Boolean> {
        if (!DesktopInfo.osName.contains("Windows", ignoreCase = true)) return flowOf(initial)
        return flow {
            var last = currentOsDarkTheme() ?: initial
            emit(last)
            while (true) {
                delay(intervalMs)
                // Runs on IO because it starts a process. An unreadable value skips this tick and
                // keeps the last one rather than falling back to initial.
                val now = withContext(Dispatchers.IO) { currentOsDarkTheme() } ?: continue
                // Only changes are emitted, so repeated polls with the same value stay silent.
                if (now != last) {
                    last = now
                    emit(now)
                }
            }
        }
    }

    const val POLL_INTERVAL_MS = 3_000L

    // `reg query ... /v AppsUseLightTheme` prints REG_DWORD as a hex value, e.g.
    //     AppsUseLightTheme    REG_DWORD    0x1
    private val appsUseLightTheme = Regex("""AppsUseLightTheme\s+REG_DWORD\s+0x([0-9a-fA-F]+)""")

    private fun queryWindowsAppTheme(): Boolean? {
        val proc = ProcessBuilder(
            "reg", "query",
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "/v", "AppsUseLightTheme",
        )
            .redirectErrorStream(true)
            .start()

        // Drain the merged output before waiting so the child process cannot block on a full pipe
        // buffer.
        val output = proc.inputStream.bufferedReader().use { it.readText() }
        if (!proc.waitFor(10, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            return null
        }
        // A nonzero exit, such as a missing value, yields null so callers use their fallback.
        if (proc.exitValue() != 0) return null

        val hex = appsUseLightTheme.find(output)?.groupValues?.getOrNull(1) ?: return null
        // Parsed as hex, so "0x1" gives 1 (light) and "0x0" gives 0 (dark). Any nonzero value
        // counts as light.
        val light = hex.toIntOrNull(16) ?: return null
        return light == 0 // 0 = dark mode, 1 = light mode
    }
}
