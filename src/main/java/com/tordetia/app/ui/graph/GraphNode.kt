package com.tordetia.app.ui.graph

/**
 * x, y, vx and vy are constructor properties, so moving a node changes its equals and hashCode.
 */
data class GraphNode(
    val pageId: String,
    val title: String,
    val colorIndex: Int,
    val notebookName: String,
    var x: Float = 0f,
    var y: Float = 0f,
    var vx: Float = 0f,
    var vy: Float = 0f,
    val degree: Int = 0,
    val kind: NodeKind = NodeKind.PAGE,
    val boxCount: Int = 0,
    /** Id of the notebook this node belongs to, if any. */
    val notebookId: String? = null,
)
