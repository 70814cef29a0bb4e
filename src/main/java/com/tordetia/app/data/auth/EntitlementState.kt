/*
 * Models entitlement as undetermined, unlocked carrying an email, or locked carrying a reason.
 */
package com.tordetia.app.data.auth

sealed class EntitlementState {
    object Unknown : EntitlementState()
    data class Unlocked(val email: String) : EntitlementState()
    data class Locked(val reason: String) : EntitlementState()
}
