package com.tordetia.app.ui.graph

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Deterministic "island-and-moons" layout for the global graph.
 *
 * Pages reached by structure edges cluster into whole-notebook islands. Each island is a fixed
 * ring of pages around its hub; the islands are then placed on a ring or a grid around the origin,
 * and the whole graph is shifted to a top-left origin plus a margin.
 */
object GraphLayoutEngine {

    /** Arc length allotted to each page on its island's ring. */
    private const val PAGE_ARC = 260f

    /** Floor on an island's orbit radius, so a small notebook still fans out readably. */
    private const val MIN_RING = 230f

    /** Added to the ring to get an island's footprint. */
    private const val RING_FRINGE = 110f

    /** Empty gap left between neighbouring islands. */
    private const val CLUSTER_GAP = 140f

    /** Up to this many islands sit on a single ring around the centre; more tile as a grid instead. */
    private const val RING_LIMIT = 6

    private const val MARGIN = 60f

    private const val TAU = 6.2831855f

    fun layout(nodes: List<GraphNode>, edges: List<GraphEdge>): List<GraphNode> {
        // An empty list is returned as is, also because minOf further down throws on an empty
        // collection.
        if (nodes.isEmpty()) return nodes
        // Only the list is copied. The nodes are the caller's objects, so their positions are
        // written in place.
        val out = nodes.toMutableList()
        val byId = out.associateBy { it.pageId }

        val hubs = out.filter { it.kind == NodeKind.NOTEBOOK }
        val children = hubs.associate { it.pageId to mutableListOf<GraphNode>() }
        for (e in edges) {
            if (e.kind != EdgeKind.STRUCTURE) continue
            val page = byId[e.targetPageId] ?: continue
            if (page.kind == NodeKind.PAGE) children[e.sourcePageId]?.add(page)
        }

        // Pass 1: each island's own moon ring, sized by how many pages it holds.
        val clusters = hubs.map { hub ->
            val pages = children[hub.pageId].orEmpty()
            // The circumference equals pages × PAGE_ARC. For 10 pages that is 2600 / 2π ≈ 414.
            // Three pages give about 124, which is raised to 230. A hub with no pages keeps ring 0
            // and extent 110.
            val ring = if (pages.isEmpty()) 0f else max(MIN_RING, pages.size * PAGE_ARC / TAU)
            Cluster(hub, pages, ring, ring + RING_FRINGE)
        }

        val placed = HashSet<String>()

        // Pass 2: where each island's centre sits.
        val centres = placeClusters(clusters.map { it.extent })

        // Pass 3: orbit each island's pages around its hub.
        clusters.forEachIndexed { ci, c ->
            val (cx, cy) = centres[ci]
            c.hub.x = cx; c.hub.y = cy; placed.add(c.hub.pageId)
            val k = c.pages.size
            c.pages.forEachIndexed { i, page ->
                // Stagger the two-page case diagonally.
                val angle =
                    if (k == 2) -3f * PI.toFloat() / 4f + i * TAU / 4f
                    else -PI.toFloat() / 2f + TAU * i / k
                page.x = cx + c.ring * cos(angle)
                page.y = cy + c.ring * sin(angle)
                placed.add(page.pageId)
            }
        }

        // Anything the structure edges did not reach (no hub at all) gets its own row below.
        val orphans = out.filter { it.pageId !in placed }
        if (orphans.isNotEmpty()) {
            // The orphan row starts below the lowest placed node, or below 0 when nothing was
            // placed.
            val baseline = out.filter { it.pageId in placed }.maxOfOrNull { it.y } ?: 0f
            val span = PAGE_ARC
            // This centres the row on x = 0. Three orphans land at −260, 0 and 260.
            val left = -(orphans.size - 1) * span / 2f
            orphans.forEachIndexed { i, n ->
                n.x = left + i * span
                n.y = baseline + RING_FRINGE + CLUSTER_GAP
            }
        }

        // Shift so the whole graph sits at the canvas origin plus a margin (x grows right, y down).
        val minX = out.minOf { it.x }
        val minY = out.minOf { it.y }
        for (n in out) {
            n.x = n.x - minX + MARGIN
            n.y = n.y - minY + MARGIN
            // Velocities are reset so every layout starts from rest.
            n.vx = 0f
            n.vy = 0f
        }
        return out
    }

    /**
     * Centres for [extents]`.size` islands, the set as a whole centred on the canvas origin.
     *
     * With a handful of islands they share a single ring, spaced far enough apart that adjacent
     * moon rings (each reaching its extent out) cannot overlap. Past [RING_LIMIT] the islands tile
     * as a near-square grid.
     */
    internal fun placeClusters(extents: List<Float>): List<Pair<Float, Float>> {
        val k = extents.size
        if (k == 0) return emptyList()
        // A single island must be handled here: with k = 1 the step is 2π, and sin(π) ≈ 0 would
        // blow the radius up.
        if (k == 1) return listOf(0f to 0f)
        if (k <= RING_LIMIT) {
            val step = TAU / k
            var radius = 0f
            // Adjacent centres sit on a chord of length 2·R·sin(step/2). Solve for the radius that
            // puts that chord one CLUSTER_GAP (plus both extents) wide, for every neighbouring
            // pair, and take the worst of them.
            for (i in 0 until k) {
                // For two islands of extent 340, pairSpan is 820. The step is π, so sin(π/2) = 1
                // and the radius is 410.
                val pairSpan = extents[i] + extents[(i + 1) % k] + CLUSTER_GAP
                radius = max(radius, pairSpan / (2f * sin(step / 2f)))
            }
            // Odd counts put the first island straight up; even counts rotate by half a step.
            val start = -PI.toFloat() / 2f + if (k % 2 == 0) step / 2f else 0f
            return List(k) { i ->
                val a = start + step * i
                radius * cos(a) to radius * sin(a)
            }
        }
        // Too many for one ring: an even grid, centred on the origin, with every cell wide enough
        // for the biggest island in the set.
        val columns = ceil(sqrt(k.toFloat())).toInt()
        // Rows use ceiling division. For 7 islands that gives 3 columns and 3 rows.
        val rows = (k + columns - 1) / columns
        // Each cell holds two of the widest extent plus one gap.
        val span = 2f * extents.max() + CLUSTER_GAP
        return List(k) { i ->
            val col = i % columns
            val row = i / columns
            (col - (columns - 1) / 2f) * span to (row - (rows - 1) / 2f) * span
        }
    }

    private class Cluster(
        val hub: GraphNode,
        val pages: List<GraphNode>,
        val ring: Float,
        val extent: Float,
    )
}
