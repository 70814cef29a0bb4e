package com.tordetia.app

/** App-wide constants not tied to any [android.content.Context] lifecycle. */
object AppInfo {
    /**
     * Shown version label; as a const it is inlined wherever it is used.
     */
    const val VERSION_NAME = "1.0.0"
}
