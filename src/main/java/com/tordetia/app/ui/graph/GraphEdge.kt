package com.tordetia.app.ui.graph

/** Directed edge between two graph nodes. */
data class GraphEdge(
    val sourcePageId: String,
    val targetPageId: String,
    val kind: EdgeKind = EdgeKind.REFERENCE,
)
