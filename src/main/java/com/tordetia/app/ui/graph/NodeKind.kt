/*
 * Sets the two kinds a graph node can be: notebook or page.
 */
package com.tordetia.app.ui.graph

enum class NodeKind {
    NOTEBOOK, PAGE
}
