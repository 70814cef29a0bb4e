/*
 * Draws a notebook cover in Compose: a rounded cover in the given color with a gloss, a shaded
 * spine with a dashed stitch, an optional ribbon, and stacked paper edges and sticky tabs painted
 * behind it. NotebookCover shrinks the inner cover by the page layers and tab overhang, then
 * paints those layers into that freed margin from the outer box. ribbonPath supplies the ribbon's
 * notched outline. CoverLabel is a separate label with a thin rule near its bottom, and both read
 * colors from LocalPaperColors.
 */
package com.tordetia.app.ui.paper

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.LocalPaperColors

/** Hình dáng vỏ sổ: góc phía gáy bo nhỏ, góc phía mép bo lớn. */
val CoverShape = RoundedCornerShape(
    topStart = 4.dp, topEnd = 12.dp, bottomEnd = 12.dp, bottomStart = 4.dp,
)

/** Màu nền vỏ được truyền vào; có ruy băng nếu có màu, gáy có đường trang trí. */
@Composable
fun NotebookCover(
    color: Color,
    modifier: Modifier = Modifier,
    lift: Float = 0f,
    pages: Int = 2,
    ribbon: Color? = LocalPaperColors.current.ribbon,
    spine: Dp = 16.dp,
    /** Màu các thẻ sticky, mỗi thẻ một màu; vẽ tối đa 4 thẻ. */
    tabs: List<Color> = emptyList(),
    contentPadding: PaddingValues = PaddingValues(start = spine + 16.dp, top = 18.dp, end = 18.dp, bottom = 16.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    val paper = LocalPaperColors.current
    val edge = 3.dp
    // Tabs stick out 9dp past the cover's right edge only when at least one tab exists; this same
    // width is added to the inner box's end padding.
    val tabOut = if (tabs.isEmpty()) 0.dp else 9.dp
    Box(
        modifier.drawBehind {
            // w and h are the cover's own size, found by removing exactly the end and bottom
            // padding that the inner box applies.
            val e = edge.toPx(); val w = size.width - e * pages - tabOut.toPx()
            val h = size.height - e * pages
            val t = 20.dp.toPx()        // Chiều cao mỗi thẻ.
            val gap = 6.dp.toPx()
            // Each tab starts 10dp inside the cover, so the cover hides its left end, and it
            // reaches the outer box's right edge. With h = 200dp, tabs start at 60, 86, 112 and
            // 138dp.
            tabs.take(4).forEachIndexed { i, c ->
                // Thẻ sticky thả từ ~30% chiều cao vỏ, cách đều nhau.
                val y = h * 0.30f + i * (t + gap)
                // A tab whose bottom would fall within 6dp of the cover's bottom is skipped, so
                // short covers show fewer tabs.
                if (y + t < h - 6.dp.toPx())
                    drawRoundRect(c, Offset(w - 10.dp.toPx(), y),
                        Size(10.dp.toPx() + e * pages + tabOut.toPx(), t), CornerRadius(4.dp.toPx()))
            }
            // Layers run from deepest to nearest so nearer sheets overlap farther ones. Each is
            // shifted e*i right and down and starts at half the spine, so its left edge stays
            // under the cover.
            for (i in pages downTo 1) {
                val off = e * i
                drawRoundRect(paper.paperEdge, Offset(spine.toPx() * 0.5f + off, off),
                    Size(w - spine.toPx() * 0.5f, h), CornerRadius(10.dp.toPx()))
                drawRoundRect(paper.paperLine, Offset(spine.toPx() * 0.5f + off, off),
                    Size(w - spine.toPx() * 0.5f, h), CornerRadius(10.dp.toPx()), style = Stroke(1.dp.toPx()))
            }
        },
    ) {
        Box(
            Modifier
                .fillMaxSize()
                // Chừa chỗ cho thẻ lòi ra (phải) + các lớp giấy (đáy).
                .padding(end = edge * pages + tabOut, bottom = edge * pages)
                .paperLift(lift, CoverShape)
                .clip(CoverShape)
                .background(color)
                .drawWithContent {
                    val sp = spine.toPx()
                    // The gloss fades from the top-left corner and is fully transparent 55% of the
                    // way along the diagonal.
                    drawRect(Brush.linearGradient(0f to Color.White.copy(alpha = 0.10f), 0.55f to Color.Transparent,
                        start = Offset.Zero, end = Offset(size.width, size.height)))
                    drawRect(paper.spineShade, size = Size(sp, size.height))
                    drawLine(Color.White.copy(alpha = 0.22f), Offset(sp, 0f), Offset(sp, size.height), 1.dp.toPx())
                    // Đường may trang trí dọc giữa gáy.
                    drawLine(
                        Color.White.copy(alpha = 0.28f),
                        Offset(sp * 0.5f, 6.dp.toPx()), Offset(sp * 0.5f, size.height - 6.dp.toPx()),
                        1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                    )
                    // Ruy băng thả từ đỉnh vỏ, dài thêm theo độ nâng.
                    if (ribbon != null) {
                        // The ribbon is 12dp wide, and its right side sits RibbonInset in from the
                        // cover's right edge.
                        val w = 12.dp.toPx(); val sx = size.width - RibbonInset.toPx() - w
                        // Length grows 4dp per unit of lift, so lift 1.5 gives 36dp.
                        val len = 30.dp.toPx() + 4.dp.toPx() * lift
                        drawPath(ribbonPath(Offset(sx, 0f), w, len, 5.dp.toPx()), ribbon)
                        // The shadow line runs down the ribbon's right side and stops where the
                        // notch begins.
                        drawLine(Color.Black.copy(alpha = 0.12f), Offset(sx + w, 0f), Offset(sx + w, len - 5.dp.toPx()), 1.dp.toPx())
                    }
                    // Content is drawn after all decorations, so it sits on top. The padding that
                    // follows only insets the content.
                    drawContent()
                }
                .padding(contentPadding),
            content = content,
        )
    }
}

/**
 * Measured from the cover's right edge to the ribbon's right side.
 */
val RibbonInset = 22.dp

/** Dải ruy băng có khấc chữ V ở đuôi, bắt đầu từ [top]. */
fun ribbonPath(top: Offset, width: Float, length: Float, notch: Float): Path = Path().apply {
    // The outline traces the top edge and the right side, climbs to the notch apex at mid-width,
    // then drops to the bottom-left corner. With width 12, length 30 and notch 5, the apex is at
    // (x+6, y+25).
    moveTo(top.x, top.y)
    lineTo(top.x + width, top.y)
    lineTo(top.x + width, top.y + length)
    lineTo(top.x + width / 2f, top.y + length - notch)
    lineTo(top.x, top.y + length)
    close()
}

/** Nhãn dán trên bìa. */
@Composable
fun CoverLabel(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val paper = LocalPaperColors.current
    val shape = RoundedCornerShape(5.dp)
    Box(
        modifier
            .clip(shape)
            .background(paper.coverLabel)
            .border(1.dp, Color.Black.copy(alpha = 0.06f), shape)
            // Đường kẻ mảnh gần đáy nhãn.
            .drawBehind {
                // The rule lies 7dp above the bottom, and the 10dp bottom padding keeps content
                // 3dp clear of it.
                val y = size.height - 7.dp.toPx()
                drawLine(paper.rule, Offset(10.dp.toPx(), y), Offset(size.width - 10.dp.toPx(), y), 1.dp.toPx())
            }
            .padding(start = 12.dp, top = 7.dp, end = 14.dp, bottom = 10.dp),
        content = content,
    )
}
