/*
 * Keeps one action per route pattern in a Compose snapshot state map: registering a pattern again
 * replaces its action, and get returns null for unregistered patterns.
 */
package com.tordetia.app.ui.navigation

import androidx.compose.runtime.mutableStateMapOf

/** Registry of actions keyed by route pattern. */
class ShortcutRegistry {
    private val handlers = mutableStateMapOf<String, () -> Unit>()
    fun register(routePattern: String, action: () -> Unit) { handlers[routePattern] = action }
    fun unregister(routePattern: String) { handlers.remove(routePattern) }
    fun get(routePattern: String): (() -> Unit)? = handlers[routePattern]
}
