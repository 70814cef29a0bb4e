package com.tordetia.app.ui.graph

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.ui.common.viewModelFactory
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The global graph: a NOTEBOOK hub per notebook joined to its pages by STRUCTURE edges, and
 * REFERENCE edges for the links between pages, laid out by [GraphLayoutEngine].
 */
class GraphViewModel(private val repo: NoteRepository) : ViewModel() {
    private val _state = MutableStateFlow(GraphState())
    val state: StateFlow<GraphState> = _state.asStateFlow()

    private val _openPage = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Ids of pages to open, one per tap on a page node. */
    val openPage: SharedFlow<String> = _openPage.asSharedFlow()

    init {
        refresh()
    }

    fun refresh() {
        _state.value = _state.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            _state.value = try {
                val (pages, links) = repo.getGraphData()
                val boxes = repo.getPageBoxCounts()
                val pageIds = pages.map { it.pageId }.toSet()
                val edges = ArrayList<GraphEdge>()
                pages.forEach { edges += GraphEdge(hubId(it.notebookId), it.pageId, EdgeKind.STRUCTURE) }
                // Links to or from a page that isn't live (trashed) are left out.
                links.filter { it.sourcePageId in pageIds && it.targetPageId in pageIds && it.sourcePageId != it.targetPageId }
                    .distinctBy { it.sourcePageId to it.targetPageId }
                    .forEach { edges += GraphEdge(it.sourcePageId, it.targetPageId, EdgeKind.REFERENCE) }
                val degree = HashMap<String, Int>()
                edges.forEach {
                    degree.merge(it.sourcePageId, 1, Int::plus)
                    degree.merge(it.targetPageId, 1, Int::plus)
                }
                val hubs = pages.distinctBy { it.notebookId }.map {
                    GraphNode(
                        pageId = hubId(it.notebookId),
                        title = it.notebookName,
                        colorIndex = it.colorIndex,
                        notebookName = it.notebookName,
                        degree = degree[hubId(it.notebookId)] ?: 0,
                        kind = NodeKind.NOTEBOOK,
                        notebookId = it.notebookId,
                    )
                }
                val pageNodes = pages.map {
                    GraphNode(
                        pageId = it.pageId,
                        title = it.title.ifBlank { "Untitled page" },
                        colorIndex = it.colorIndex,
                        notebookName = it.notebookName,
                        degree = degree[it.pageId] ?: 0,
                        boxCount = boxes[it.pageId] ?: 0,
                        notebookId = it.notebookId,
                    )
                }
                GraphState(laidOut(hubs + pageNodes, edges), edges, isLoading = false)
            } catch (e: Exception) {
                GraphState(isLoading = false, error = e.message ?: "Couldn't load the graph")
            }
        }
    }

    /** Opens the page behind [nodeId]; a notebook hub opens nothing. */
    fun open(nodeId: String) {
        val node = _state.value.nodes.firstOrNull { it.pageId == nodeId } ?: return
        if (node.kind == NodeKind.PAGE) _openPage.tryEmit(node.pageId)
    }

    companion object {
        /** Hub ids live beside page ids in one key space, so they carry a prefix. */
        fun hubId(notebookId: String): String = "notebook:$notebookId"

        fun factory(repo: NoteRepository): ViewModelProvider.Factory = viewModelFactory { GraphViewModel(repo) }
    }
}
