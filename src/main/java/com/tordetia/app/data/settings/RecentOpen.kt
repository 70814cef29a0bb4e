/*
 * Serialises a recent-open entry as a pipe-joined line and parses it back, returning null for
 * lines that do not split into exactly three parts.
 */
package com.tordetia.app.data.settings

/**
 * One recently-opened item: kind ∈ {[MATERIAL], [PAGE]}. Stored pipe-delimited as `kind|id|at`.
 */
data class RecentOpen(val kind: String, val id: String, val at: Long) {
    fun encode(): String = "$kind|$id|$at"

    companion object {
        const val MATERIAL = "material"
        const val PAGE = "page"

        fun parse(line: String): RecentOpen? {
            val parts = line.trim().split('|')
            // An id containing '|' gives extra parts, so "page|a|b|5" is rejected.
            if (parts.size != 3) return null
            val at = parts[2].toLongOrNull() ?: return null
            return RecentOpen(parts[0], parts[1], at)
        }
    }
}
