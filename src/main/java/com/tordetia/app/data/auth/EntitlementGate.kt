package com.tordetia.app.data.auth

/** A gate that AI features pass through: unlocked by a valid AI access key. */
interface EntitlementGate {
    /** Why the gate is locked, said plainly. */
    fun lockedReason(): String

    /** True when the gate is (or could be made) unlocked. */
    suspend fun tryUnlock(): Boolean
}
