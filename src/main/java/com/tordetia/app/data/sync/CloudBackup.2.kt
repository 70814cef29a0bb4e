package com.tordetia.app.data.sync

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.tordetia.app.data.auth.SessionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 云端备份：登录后立即备份一次；启动后先刷新状态，20 秒后开始，此后每 4 分钟自动尝试备份一次。
 *
 * <p>存储空间不足时的 [Status.NeedsChoice] 在刷新状态时保留，由用户决断。
 */
class CloudBackup(
    private val sessions: SessionProvider,
    private val store: DataStore<Preferences>,
    private val includedInPlan: () -> Boolean,
) {

    private val _status = MutableStateFlow<Status>(Status.Idle)

    enum class Trigger {
        AUTO,
        MANUAL,
        REPLACE,
    }

    fun start(scope: CoroutineScope) {
        scope.launch {
            refreshStatus()
            delay(20_000L)
            while (isActive) {
                // Failures are swallowed so one bad run does not end the loop; cancellation lands
                // at the delays, since backUp itself is non-cancellable.
                runCatching { backUp(Trigger.AUTO) }
                // 240_000 ms is 4 minutes between attempts.
                delay(240_000L)
            }
        }
    }

    suspend fun refreshStatus() {
        val signedIn = sessionsSignedIn()
        val last = store.data.first()[KEY_LAST_AT]
        _status.value = when {
            !signedIn -> Status.SignedOut
            !includedInPlan() -> Status.NotInPlan
            // Checked after sign-in and plan, so those states override a pending choice; otherwise
            // the choice survives every refresh until the user resolves it.
            _status.value is Status.NeedsChoice -> _status.value
            last != null -> Status.UpToDate(last)
            else -> Status.Idle
        }
    }

    private suspend fun sessionsSignedIn(): Boolean =
        sessions.current() !is SessionProvider.Result.SignedOut

    suspend fun onSignedIn() {
        _status.value = Status.Idle
        backUp(Trigger.AUTO)
    }

    fun onSignedOut() {
        _status.value = Status.SignedOut
    }

    suspend fun forget() {
        // With no stored time, a later refresh shows Idle rather than UpToDate.
        store.edit { it.remove(KEY_LAST_AT) }
        _status.value = Status.SignedOut
    }

    /** 备份过程不可被取消，避免中途打断留下半份云端数据。 */
    suspend fun backUp(trigger: Trigger): Result<Unit> =
        withContext(NonCancellable) { backUpLocked(trigger) }

    companion object {
        internal val KEY_LAST_AT = longPreferencesKey("cloud_backup_last_at")
    }
}
