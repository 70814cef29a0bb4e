package com.tordetia.app.util

import com.tordetia.app.platform.DesktopInfo
import java.security.MessageDigest

/**
 * Anonymous device id and human-readable model string.
 */
object DeviceInfo {
    fun id(): String {
        // Prefixed SHA-256 of the per-OS machine id from the desktop adapter,
        // hex-encoded and cut to 32 characters.
        val raw = DesktopInfo.machineId()
        // Only the digest leaves this method, never the raw machine id. The 32 hex characters are
        // the digest's first 16 bytes.
        val bytes = MessageDigest.getInstance("SHA-256").digest("tordetia-device:$raw".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }.take(32)
    }

    val model: String
        get() = DesktopInfo.model
}
