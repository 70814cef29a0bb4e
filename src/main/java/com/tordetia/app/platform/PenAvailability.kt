package com.tordetia.app.platform

import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.ink.WindowsInkBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether the machine can take pen input.
 *
 * Any one of three sources is enough:
 *
 * 1. **The OS inventory where Windows has one** ([WindowsInkBridge.digitizerFlags]
 *    → [hasPen]).
 * 2. **The first stylus event**, noted as it happens ([markStylusSeen]).
 * 3. **The persisted user setting.**
 */
class PenAvailability(
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Null means no answer yet, distinct from false.
     */
    private val _detected = MutableStateFlow<Boolean?>(null)

    /** OS truth; `null` until [probe] was called and answered. */
    val detected: StateFlow<Boolean?> = _detected.asStateFlow()

    private val stylusSeen = MutableStateFlow(false)

    /**
     * The gate: true as soon as any of the sources above says yes; `false`
     * until then.
     */
    val available: StateFlow<Boolean> = combine(
        _detected, stylusSeen, settings.hasPen,
    ) { detectedNow, seen, settingHasPen ->
        detectedNow == true || seen || settingHasPen
    }.stateIn(scope, SharingStarted.Eagerly, initialValue = false)

    /** Starts the one-shot OS read; a failed read counts as no pen. */
    fun probe() {
        scope.launch(Dispatchers.IO) {
            // Any exception from the bridge, and null flags, both end as false, so detected always
            // becomes non-null and a waiting resolve is released.
            _detected.value = runCatching { hasPen(WindowsInkBridge.digitizerFlags()) }
                .getOrDefault(false)
        }
    }

    /** Records that a stylus event arrived; only the first call changes the flow. */
    fun markStylusSeen() {
        // Once set, stylusSeen never returns to false.
        if (!stylusSeen.value) stylusSeen.value = true
    }

    /**
     * Waits — bounded by [PROBE_WAIT_MS] — for the probe's answer, then asks the
     * detection, the stylus flag and finally the persisted setting.
     */
    suspend fun resolve(): Boolean {
        // On timeout the result is dropped and _detected may still be null; the checks below then
        // treat that as no detection and fall through to the stylus flag and the setting.
        withTimeoutOrNull(PROBE_WAIT_MS) { _detected.first { it != null } }
        if (_detected.value == true) return true
        if (stylusSeen.value) return true
        return settings.hasPen.first()
    }

    companion object {
        /** How long [resolve] waits for the probe before falling back. */
        private const val PROBE_WAIT_MS = 1_500L

        /** True when the digitizer flags report an integrated or an external pen. */
        fun hasPen(flags: Int?): Boolean =
            flags != null && (flags and (NID_INTEGRATED_PEN or NID_EXTERNAL_PEN)) != 0

        /**
         * Either bit suffices: flags 0x0C or 0x04 give true, while 0x03 or null give false.
         */
        private const val NID_INTEGRATED_PEN = 0x0000_0004
        private const val NID_EXTERNAL_PEN = 0x0000_0008
    }
}
