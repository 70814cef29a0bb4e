/*
 * Immutable graph state whose defaults describe a load in progress, with no nodes, edges or error
 * yet.
 */
package com.tordetia.app.ui.graph

data class GraphState(
    val nodes: List<GraphNode> = emptyList(),
    val edges: List<GraphEdge> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
)
