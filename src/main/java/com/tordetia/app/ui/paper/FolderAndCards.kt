/*
 * Draws two paper-style Compose containers, a manila folder with sheets peeking above its rim and
 * a tilted stack of index cards, both themed from LocalPaperColors. Each draws its decoration on
 * an outer layer and puts the caller's content in an inner Box, behind contentPadding, on the
 * front face. The lift value grows the folder's sheet rise or the cards' tilt and offset, and it
 * is also passed to paperLift with the matching shape.
 */
package com.tordetia.app.ui.paper

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.LocalPaperColors

/**
 * Only the corners differ from IndexCardShape. The folder's front body is clipped, filled and
 * bordered with this shape.
 */
val FolderShape = RoundedCornerShape(
    topStart = 4.dp,
    topEnd = 4.dp,
    bottomStart = 10.dp,
    bottomEnd = 10.dp
)

val IndexCardShape = RoundedCornerShape(6.dp)

/**
 * A manila document folder with a tab at its top-left and sheet
 * edges peeking above the rim, so a stack of work is visible.
 */
@Composable
fun DocumentFolder(
    modifier: Modifier = Modifier,
    lift: Float = 0f,
    sheets: Int = 3,
    tabWidth: Dp = 96.dp,
    sheetRise: Dp = 34.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
    content: @Composable BoxScope.() -> Unit
) {
    val paper = LocalPaperColors.current
    // Used by both the drawing and the inner Box's top padding, so the front body starts exactly
    // below the tab and the sheet area.
    val tabH = 16.dp
    Box(
        modifier = modifier.drawBehind {
            val tabHeightPx = tabH.toPx()
            val cornerPx = 10.dp.toPx()
            // The tab never takes more than 60% of the width: on a 120px-wide folder, a 96dp tab
            // is capped at 72px.
            val tabW = tabWidth.toPx().coerceAtMost(size.width * 0.6f)

            // Folder body + its protruding tab in one path, so the
            // outline stays a single continuous line.
            val body = Path().apply {
                moveTo(0f, cornerPx)
                quadraticTo(0f, 0f, cornerPx, 0f)
                lineTo(tabW, 0f)
                // The tab's right edge curves and then slopes down over 14dp, meeting the body's
                // top edge at tabHeightPx.
                quadraticTo(tabW + 6.dp.toPx(), 0f, tabW + 10.dp.toPx(), tabHeightPx * 0.6f)
                lineTo(tabW + 14.dp.toPx(), tabHeightPx)
                // Right of the tab, the body's top runs at tabHeightPx, so the tab is the only
                // part that reaches y = 0.
                lineTo(size.width - cornerPx, tabHeightPx)
                quadraticTo(size.width, tabHeightPx, size.width, tabHeightPx + cornerPx)
                lineTo(size.width, size.height - cornerPx)
                quadraticTo(size.width, size.height, size.width - cornerPx, size.height)
                lineTo(cornerPx, size.height)
                quadraticTo(0f, size.height, 0f, size.height - cornerPx)
                close()
            }
            drawPath(body, color = paper.folderTab)
            // The stroke is drawn after the fill on the same path so the outline sits on top.
            drawPath(body, color = paper.folderLine, style = Stroke(width = 1.dp.toPx()))

            // Sheet tabs peeking from the rim — drawn behind so the
            // front sheet's body covers their bottoms.
            repeat(sheets) { i ->
                val inset = 14.dp.toPx() + i * 12.dp.toPx()
                // The rise grows with both lift and index: at lift = 1, sheet 0 rises 2dp and
                // sheet 2 rises 7dp.
                val rise = (2.dp.toPx() + i * 2.5.dp.toPx()) * lift
                // At rest, each later sheet starts 8dp lower (sheet 0 at tab + 4dp, sheet 1 at tab
                // + 12dp). Sheets are drawn in index order, so later ones paint over earlier ones.
                val top = tabHeightPx + 4.dp.toPx() + i * 8.dp.toPx() - rise
                // Even sheets pull in their right edge by 6dp and odd sheets shift their left edge
                // by 8dp, on top of an inset that grows 12dp per sheet, so the edges stagger.
                val left = inset + if (i % 2 == 0) 0f else 8.dp.toPx()
                val right = size.width - inset - if (i % 2 == 0) 6.dp.toPx() else 0f
                // Every sheet ends 10dp past tab + sheetRise, where the inner Box begins, so the
                // front body hides their bottoms.
                val bottom = tabHeightPx + sheetRise.toPx() + cornerPx
                drawRoundRect(
                    color = paper.folderSheet,
                    topLeft = Offset(left, top),
                    size = Size(right - left, bottom - top),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
                drawRoundRect(
                    color = paper.paperLine,
                    topLeft = Offset(left, top),
                    size = Size(right - left, bottom - top),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx())
                )
                // Guideline dashes, like dividers on the peeked sheets.
                var y = top + 7.dp.toPx()
                // Dashes are 6dp apart, start 7dp below the sheet top and stop 2dp above the front
                // body. A sheet starting low enough gets none.
                while (y < tabHeightPx + sheetRise.toPx() - 2.dp.toPx()) {
                    drawLine(
                        color = paper.rule,
                        start = Offset(left + 8.dp.toPx(), y),
                        end = Offset(right - 16.dp.toPx(), y),
                        strokeWidth = 1.dp.toPx()
                    )
                    y += 6.dp.toPx()
                }
            }
        }
    ) {
        // The top padding of tabH + sheetRise leaves the tab and the peeking sheets visible above
        // this front body.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = tabH + sheetRise)
                .paperLift(lift, FolderShape)
                .clip(FolderShape)
                .background(paper.folder)
                .border(1.dp, paper.folderLine, FolderShape)
                // Light line along the top edge of the front sheet.
                .drawBehind {
                    drawLine(
                        color = Color.White.copy(alpha = 0.55f),
                        start = Offset(4.dp.toPx(), 1.5.dp.toPx()),
                        end = Offset(size.width - 4.dp.toPx(), 1.5.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                }
                .padding(contentPadding)
        ) {
            content()
        }
    }
}

/**
 * A stack of index cards: a headline rule across the face, ruled
 * lines below it, and up to two cards peeking from behind.
 */
@Composable
fun IndexCardStack(
    modifier: Modifier = Modifier,
    lift: Float = 0f,
    behind: Int = 2,
    headRule: Dp = 44.dp,
    ruleSpacing: Dp = 22.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    content: @Composable BoxScope.() -> Unit
) {
    val paper = LocalPaperColors.current
    // Its maxWidth drives the tilt factor: at 480dp wide, permit is 0.5 and the first back card
    // tilts -1.6 degrees.
    BoxWithConstraints(modifier = modifier.padding(6.dp)) {
        // The tilt shrinks as the available width grows.
        val permit = (240.dp / maxWidth).coerceAtMost(1f)

        // Background cards, rotated differently.
        val backAngles = listOf(-3.2f * permit to (-5).dp, 2.6f * permit to 6.dp)
        // Only up to two back cards exist. When behind is 0 or negative, the range is empty and
        // none are drawn. Counting down draws card 1 first, so card 0 lands on top of it.
        for (i in (behind.coerceAtMost(2) - 1) downTo 0) {
            val (angle, dx) = backAngles[i]
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Lift amplifies the pose: at lift = 1, rotation is multiplied by 1.5 and
                        // the horizontal shift by 1.6. Card 0 drops 4dp and card 1 drops 2dp, both
                        // scaled like the rotation.
                        rotationZ = angle * (1f + lift * 0.5f)
                        translationX = dx.toPx() * (1f + lift * 0.6f)
                        translationY = (4.dp.toPx() - i * 2.dp.toPx()) * (1f + lift * 0.5f)
                    }
                    .paperLift(0f, IndexCardShape)
                    .clip(IndexCardShape)
                    .background(paper.card)
                    .border(1.dp, paper.paperLine, IndexCardShape)
                    .drawBehind {
                        // Back cards get the same ruled lines as the front but no headline rule.
                        drawRules(paper.cardRule, ruleSpacing.toPx(), headRule.toPx() + ruleSpacing.toPx(), size.height - 8.dp.toPx())
                    }
            )
        }

        // Composed after the back cards, so this front card paints over them. It is the only card
        // whose paperLift receives the caller's lift.
        Box(
            Modifier
                .fillMaxSize()
                .paperLift(lift, IndexCardShape)
                .clip(IndexCardShape)
                .background(paper.card)
                .border(1.dp, paper.paperLine, IndexCardShape)
                .drawBehind {
                    // Headline rule.
                    drawLine(
                        color = paper.cardHeadRule.copy(alpha = 0.7f),
                        start = Offset(0f, headRule.toPx()),
                        end = Offset(size.width, headRule.toPx()),
                        strokeWidth = 1.5.dp.toPx()
                    )
                    // The arguments match the back cards' call, so rules start one spacing below
                    // the headline rule and stop 8dp above the bottom edge.
                    drawRules(
                        paper.cardRule,
                        ruleSpacing.toPx(),
                        headRule.toPx() + ruleSpacing.toPx(),
                        size.height - 8.dp.toPx()
                    )
                }
                .padding(contentPadding)
        ) {
            // Content is laid out inside contentPadding on the front card only.
            content()
        }
    }
}
