package com.tordetia.app.ui.paper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.TordetiaPaperColors
import com.tordetia.app.ui.theme.TordetiaSemanticColors
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.NotebookColors

/**
 * WorkspaceGlyph — a small Canvas drawing of a workspace (notebook, folder, index cards,
 * web, checklist and journal page). Drawn onto a 40×32 design grid scaled to [size];
 * colors come from the active theme at draw time.
 */
@Composable
fun WorkspaceGlyph(
    workspace: Workspace,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    val paper = LocalPaperColors.current
    val blue = MaterialTheme.colorScheme.primary
    val coverBlue = NotebookColors[0]
    val semantic = LocalTordetiaSemanticColors.current
    // The height is 0.8 of the width, so the canvas holds a 40×32 grid and one unit u covers the
    // same pixels on both axes. At 40.dp and density 2, u is 2 px.
    Canvas(modifier.size(size, size * 0.8f)) {
        // pixels per design-grid unit
        val u = this.size.width / 40f
        when (workspace) {
            Workspace.NOTES -> drawMiniNotebook(u, coverBlue, paper)
            Workspace.MATERIALS -> drawMiniFolder(u, paper)
            Workspace.REVIEW -> drawMiniCards(u, paper)
            Workspace.WEB -> drawMiniWeb(u, blue, paper)
            Workspace.GOALS -> drawMiniChecklist(
                u,
                blue,
                semantic.butterContainer,
                semantic.butter,
                semantic.onButterContainer,
            )
            Workspace.PROGRESS -> drawMiniJournal(u, blue, paper)
        }
    }
}

/** One of the paper sheets used in the glyphs: color fill + rim line, corner radius [r]. */
private fun DrawScope.sheet(
    u: Float,
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    fill: Color,
    line: Color,
    r: Float = 2f,
) {
    drawRoundRect(
        fill,
        topLeft = Offset(x * u, y * u),
        size = Size(w * u, h * u),
        cornerRadius = CornerRadius(r * u),
    )
    // The rim is drawn after the fill so the fill never covers it.
    drawRoundRect(
        line,
        topLeft = Offset(x * u, y * u),
        size = Size(w * u, h * u),
        cornerRadius = CornerRadius(r * u),
        style = Stroke(width = 1f * u.coerceAtLeast(1f)),
    )
}

/** NOTES — the notebook's cover facing forward, with its spine, ribbon and a blank label. */
private fun DrawScope.drawMiniNotebook(u: Float, cover: Color, paper: TordetiaPaperColors) {
    // The pages behind the cover.
    sheet(u, x = 11f, y = 4f, w = 22f, h = 26f, fill = paper.paperEdge, line = paper.paperLine)
    // The cover.
    drawRoundRect(
        cover,
        topLeft = Offset(8f * u, 2f * u),
        size = Size(23f * u, 27f * u),
        cornerRadius = CornerRadius(3f * u),
    )
    // The spine along the left edge.
    drawRect(paper.spineShade, topLeft = Offset(8f * u, 2f * u), size = Size(4f * u, 27f * u))
    // The label on the cover.
    drawRoundRect(
        paper.coverLabel,
        topLeft = Offset(14.5f * u, 7f * u),
        size = Size(11f * u, 5f * u),
        cornerRadius = CornerRadius(1f * u),
    )
    // The ribbon bookmark.
    val rx = 25.5f * u
    // The ribbon's bottom edge is cut into a notch: the middle point at 10.5 sits above the two
    // corners at 12. It spans x 25.5 to 29, inside the cover's right edge at 31.
    val ribbon = Path().apply {
        moveTo(rx, 2f * u)
        lineTo(rx + 3.5f * u, 2f * u)
        lineTo(rx + 3.5f * u, 12f * u)
        lineTo(rx + 1.75f * u, 10.5f * u)
        lineTo(rx, 12f * u)
        close()
    }
    drawPath(ribbon, paper.ribbon)
}

/** MATERIALS — a papered folder: sheets poking over the rim of a tabbed cardboard folder. */
private fun DrawScope.drawMiniFolder(u: Float, paper: TordetiaPaperColors) {
    // folder back with its tab
    val back = Path().apply {
        moveTo(5f * u, 6f * u)
        lineTo(15f * u, 6f * u)
        lineTo(18f * u, 9f * u)
        lineTo(35f * u, 9f * u)
        lineTo(35f * u, 29f * u)
        lineTo(5f * u, 29f * u)
        close()
    }
    // Each layer hides the one before: the back first, then the papers, then the front sheet.
    // Changing this order breaks the tucked-in look.
    drawPath(back, paper.folderTab)
    drawPath(back, paper.folderLine, style = Stroke(width = 1f * u.coerceAtLeast(1f)))
    // papers tucked inside
    sheet(u, 9f, 9.5f, 21f, 14f, fill = paper.folderSheet, line = paper.paperLine, r = 1f)
    sheet(u, 12f, 12f, 20f, 12f, fill = paper.folderSheet, line = paper.paperLine, r = 1f)
    // a line on the top sheet
    drawLine(
        paper.rule,
        start = Offset(14f * u, 15f * u),
        end = Offset(28f * u, 15f * u),
        strokeWidth = 1f * u,
    )
    // the folder front in front of the papers
    sheet(u, 4f, 15f, 32f, 15f, fill = paper.folder, line = paper.folderLine, r = 2f)
}

/** REVIEW — three stacked index cards, the top one with a header rule and ruled lines. */
private fun DrawScope.drawMiniCards(u: Float, paper: TordetiaPaperColors) {
    // Both rotations turn about (20, 16), the middle of the 40×32 grid. The two tilted cards are
    // drawn first so the straight card ends up on top.
    rotate(-8f, pivot = Offset(20f * u, 16f * u)) {
        sheet(u, 7f, 6f, 26f, 18f, fill = paper.card, line = paper.paperLine)
    }
    rotate(5f, pivot = Offset(20f * u, 16f * u)) {
        sheet(u, 8f, 7f, 26f, 18f, fill = paper.card, line = paper.paperLine)
    }
    sheet(u, 6f, 9f, 27f, 19f, fill = paper.card, line = paper.paperLine)
    // the top card's header rule + ruled lines
    drawLine(
        paper.cardHeadRule,
        start = Offset(6f * u, 14f * u),
        end = Offset(33f * u, 14f * u),
        strokeWidth = 1f * u,
    )
    listOf(18.5f, 22.5f).forEach { y ->
        drawLine(
            paper.cardRule,
            start = Offset(8f * u, y * u),
            end = Offset(31f * u, y * u),
            strokeWidth = 1f * u,
        )
    }
}

/** WEB — a grid sheet with a small five-node diagram. */
private fun DrawScope.drawMiniWeb(u: Float, blue: Color, paper: TordetiaPaperColors) {
    sheet(u, 3f, 3f, 34f, 26f, fill = paper.paper, line = paper.paperLine, r = 3f)
    // grid lines inside
    var x = 3f
    while (x < 37f) {
        // These grid lines are always 1 px wide whatever the size. x runs 3, 7, … 35, giving nine
        // lines.
        drawLine(paper.grid, Offset(x * u, 3f * u), Offset(x * u, 29f * u), strokeWidth = 1f)
        x += 4f
    }
    var y = 3f
    // y runs 3, 7, … 27, giving seven lines.
    while (y < 29f) {
        drawLine(paper.grid, Offset(3f * u, y * u), Offset(37f * u, y * u), strokeWidth = 1f)
        y += 4f
    }
    // a wandering little mind map
    val a = Offset(11f, 11f)
    val b = Offset(26f, 9f)
    val c = Offset(20f, 20f)
    val d = Offset(30f, 23f)
    val e = Offset(9f, 23f)
    val edges = listOf(a to c, b to c, c to d, a to b, c to e)
    // The node points are in grid units and are scaled only when drawn. The edges go down first so
    // each node's fill covers the line ends under it.
    edges.forEach { (p, q) ->
        drawLine(blue.copy(alpha = 0.7f), p * u, q * u, strokeWidth = 1.2f * u, cap = StrokeCap.Round)
    }
    // Only indexes 1 and 2, which are b and c, are filled blue. The rest get a paper fill that
    // hides the edges beneath them.
    listOf(a to 2.4f, b to 2.4f, c to 3.2f, d to 2.4f, e to 2.4f).forEachIndexed { i, (node, r) ->
        drawCircle(if (i == 1 || i == 2) blue else paper.paper, radius = r * u, center = node * u)
        drawCircle(blue, radius = r * u, center = node * u, style = Stroke(width = 1.2f * u))
    }
}

/**
 * GOALS — a butter-yellow sticky note with three checklist rows; the first box is checked
 * in the accent color.
 */
private fun DrawScope.drawMiniChecklist(
    u: Float,
    blue: Color,
    note: Color,
    edge: Color,
    ink: Color,
) {
    // the note, slightly askew
    rotate(-3f, pivot = Offset(20f * u, 16f * u)) {
        // Everything inside this rotate tilts together, so the tape, boxes and check stay lined up
        // with the note.
        drawRect(note, topLeft = Offset(8f * u, 3f * u), size = Size(25f * u, 26f * u))
        // top tape strip
        drawRect(edge.copy(alpha = 0.6f), topLeft = Offset(8f * u, 3f * u), size = Size(25f * u, 3f * u))
        // three checklist rows
        val rows = listOf(11f, 17.5f, 24f)
        // Each box is 4.4 units tall and starts 2.2 above its row, which centres it on that row's
        // line.
        rows.forEachIndexed { i, y ->
            val boxColor = if (i == 0) blue else ink.copy(alpha = 0.55f)
            // checkbox
            drawRoundRect(
                boxColor,
                topLeft = Offset(11f * u, (y - 2.2f) * u),
                size = Size(4.4f * u, 4.4f * u),
                cornerRadius = CornerRadius(0.8f * u),
                style = Stroke(width = 1.1f * u),
            )
            // the text line next to it
            drawLine(
                ink.copy(alpha = 0.35f),
                start = Offset(18f * u, y * u),
                end = Offset(30f * u, y * u),
                strokeWidth = 1.4f * u,
                cap = StrokeCap.Round,
            )
        }
        // a check mark
        val check = Path().apply {
            // The check starts inside the first box (row 11) and swings up past the box's top
            // edge. It is drawn last so it lies over the box outline.
            moveTo(11.4f * u, 10.8f * u)
            lineTo(13.2f * u, 13f * u)
            lineTo(17f * u, 7.5f * u)
        }
        drawPath(check, blue, style = Stroke(width = 1.5f * u, cap = StrokeCap.Round))
    }
}

/** PROGRESS — a journal page with a row of day squares, the done ones filled in the accent. */
private fun DrawScope.drawMiniJournal(u: Float, blue: Color, paper: TordetiaPaperColors) {
    sheet(u, 5f, 3f, 30f, 26f, fill = paper.paper, line = paper.paperLine)
    // left margin + ruled lines
    drawLine(paper.margin, Offset(10f * u, 3f * u), Offset(10f * u, 29f * u), strokeWidth = 1f * u)
    listOf(9f, 14f).forEach { y ->
        drawLine(paper.rule, Offset(12f * u, y * u), Offset(32f * u, y * u), strokeWidth = 1f * u)
    }
    // six little day squares — days 1, 3, 4 and 5 are filled
    (0 until 6).forEach { i ->
        val x = 12.5f + i * 3.4f
        // For i = 1, 3, 4 and 5 the square is filled blue with no outline; the rest get only an
        // outline.
        val on = i == 1 || i >= 3
        if (on) {
            drawRoundRect(
                blue,
                topLeft = Offset(x * u, 19f * u),
                size = Size(2.6f * u, 2.6f * u),
                cornerRadius = CornerRadius(0.5f * u),
            )
        } else {
            drawRoundRect(
                paper.paperLine,
                topLeft = Offset(x * u, 19f * u),
                size = Size(2.6f * u, 2.6f * u),
                cornerRadius = CornerRadius(0.5f * u),
                style = Stroke(width = 0.7f * u),
            )
        }
    }
    // the pen mark
    drawLine(
        blue,
        start = Offset(29.3f * u, 24f * u),
        end = Offset(32f * u, 24f * u),
        strokeWidth = 1f * u,
        cap = StrokeCap.Round,
    )
}
