package com.tordetia.app.ui.graph

/** Kind of a directed connection between two pages. */
enum class EdgeKind {
    STRUCTURE,
    /**
     * GraphEdge uses REFERENCE when no kind is given.
     */
    REFERENCE,
}
