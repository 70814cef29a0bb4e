/*
 * Passes nodes and edges unchanged to GraphLayoutEngine.layout and returns its node list.
 */
package com.tordetia.app.ui.graph

internal fun laidOut(nodes: List<GraphNode>, edges: List<GraphEdge>): List<GraphNode> =
    GraphLayoutEngine.layout(nodes, edges)
