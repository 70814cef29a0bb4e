package com.tordetia.app.ui.paper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.LocalPaperColors

/**
 * 분석함 문서 카드 장식 — 코드로 그리는 문서 종이와 서류철 패널.
 *
 *  - [DocumentGlyph] — 접힌 귀퉁이 + 문서 종류 배지. 종이 색은 [LocalPaperColors] 에서 온다.
 *  - [FolderPanel]   — 왼쪽 위에 라벨이 붙은 폴더 탭 + 그 아래 몸통 카드.
 *
 * 배지 띠 색:
 *  - [DocKind.PDF]    → coral.
 *  - [DocKind.SLIDES] → butter + 어두운 글자.
 *  - [DocKind.WORD]   → primary.
 *  - 그 밖            → outline.
 *  - failed           → error.
 */

/** 파일명 확장자 → [DocKind]. 그 밖의 형식은 [DocKind.TEXT]. */
fun docKindOf(name: String): DocKind = when {
    // Matching ignores case, so "Report.PDF" is a PDF; a name with no extension falls through to
    // TEXT.
    name.endsWith(".pdf", ignoreCase = true) -> DocKind.PDF
    // ".ppt" alone would not match "deck.pptx", so both endings are checked; the same holds for
    // ".doc" and ".docx".
    name.endsWith(".pptx", ignoreCase = true) || name.endsWith(".ppt", ignoreCase = true) -> DocKind.SLIDES
    name.endsWith(".docx", ignoreCase = true) || name.endsWith(".doc", ignoreCase = true) -> DocKind.WORD
    else -> DocKind.TEXT
}

/**
 * 분석함 문서 카드의 문서 종이 — 오른쪽 위 귀퉁이가 접힌 종이 한 장에 타입 배지를 얹는다.
 *
 * [failed]면 종이 테두리 선과 배지 띠를 error 색으로 그린다.
 */
@Composable
fun DocumentGlyph(
    kind: DocKind,
    modifier: Modifier = Modifier,
    failed: Boolean = false,
    size: Dp = 40.dp,
) {
    val paper = LocalPaperColors.current
    val semantic = LocalTordetiaSemanticColors.current
    // 배지 띠 색을 종류와 실패 여부로 고른다.
    val band = when {
        // failed is tested first, so the error colour wins over every kind.
        failed -> MaterialTheme.colorScheme.error
        kind == DocKind.PDF -> semantic.coral
        kind == DocKind.SLIDES -> semantic.butter
        kind == DocKind.WORD -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.outline
    }
    // 버터 띠(실패가 아닌 SLIDES) 위엔 어두운 글자, 나머지는 흰 글자.
    val bandText = when {
        failed -> Color.White
        kind == DocKind.SLIDES -> Color(0xFF3D2F00)
        else -> Color.White
    }
    Box(
        modifier = modifier
            .size(size)
            // 내부 장식(접힌 조각·줄·배지)은 접근성 트리에서 전부 지운다.
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The sheet is 78% as wide as it is tall and is centred in the square box; at 40dp it is
        // about 31.2dp wide and 40dp tall.
        Canvas(modifier = Modifier.size(size * 0.78f, size)) {
            val w = this.size.width
            val h = this.size.height
            // The cut runs from (w - fold, 0) to (w, fold); the flap drawn below fills exactly
            // that triangle.
            val fold = w * 0.30f // 접힌 귀퉁이의 크기
            // 종이 한 장 — 오른쪽 위가 접힌다.
            val sheet = Path().apply {
                moveTo(0f, 2.dp.toPx())
                quadraticTo(0f, 0f, 2.dp.toPx(), 0f) // 왼쪽 위 둥근 모서리
                lineTo(w - fold, 0f)
                lineTo(w, fold) // 접힌 모서리의 빗변
                lineTo(w, h - 2.dp.toPx())
                quadraticTo(w, h, w - 2.dp.toPx(), h)
                lineTo(2.dp.toPx(), h)
                quadraticTo(0f, h, 0f, h - 2.dp.toPx())
                close()
            }
            drawPath(sheet, paper.paper)
            // 실패한 문서는 테두리 선을 배지 띠 색(error)으로 그린다.
            drawPath(sheet, if (failed) band else paper.paperLine, style = Stroke(1.dp.toPx()))
            // 접힌 조각 — paperEdge 면에 paperLine 선.
            val foldPath = Path().apply {
                moveTo(w - fold, 0f)
                lineTo(w - fold, fold) // 조각의 세로 변
                lineTo(w, fold) // 조각의 아래 변
                close()
            }
            // The flap is drawn after the sheet's fill and outline so it sits on top of both.
            drawPath(foldPath, paper.paperEdge)
            drawPath(foldPath, paper.paperLine, style = Stroke(1.dp.toPx()))
            // 종이 위 줄 — rule 색으로 4dp 간격.
            var y = fold + 3.dp.toPx()
            while (y < h * 0.56f) {
                drawLine(
                    color = paper.rule,
                    start = Offset(4.dp.toPx(), y),
                    end = Offset(w - 4.dp.toPx(), y),
                    strokeWidth = 1.5f.dp.toPx(),
                )
                y += 4.dp.toPx()
            }
            // 문서 타입 배지 띠 — 종이 아래쪽에.
            drawRoundRect(
                color = band,
                topLeft = Offset(-2.dp.toPx(), h * 0.62f),
                size = Size(w * 0.78f, h * 0.26f),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
        // The text is placed against the whole box, not the canvas. The canvas starts 11% in, so
        // an x offset of 12% puts the tag just inside the band; at 40dp the font is 8sp.
        Text(
            text = kind.tag,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = size * 0.12f, y = -(size * 0.15f)),
            color = bandText,
            fontSize = (size.value * 0.20f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (size.value * 0.22f).sp,
        )
    }
}

/**
 * 서류철 패널 — 폴더 탭과 종이 몸통이 한 장의 서류철이 되는 틀.
 *
 * 폴더 탭은 왼쪽 위에 붙고, 오른쪽 위를 사선으로 잘라 서류철의 탭으로 읽히게 한다.
 *  - 탭   : [LocalPaperColors] folderTab 면 + folderLine 윤곽. 라벨은 onSurface.
 *  - 몸통 : [LocalPaperColors] folder 면 + folderLine 얇은 테두리.
 *
 * [content] 는 몸통 안쪽(padding 이 이미 적용된) 컬럼 스코프다 — 호출부가 [ColumnScope.weight] 같은 수직
 * 수정자를 쓸 수 있다.
 */
@Composable
fun FolderPanel(tabLabel: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val paper = LocalPaperColors.current
    Column(modifier = modifier.fillMaxWidth()) {
        // 폴더 탭 — 잘린 오른쪽 위가 사선 경계가 되도록, 라벨은 안쪽 여백을 두고 왼쪽 위에서 시작한다.
        Box(
            modifier = Modifier
                .background(paper.folderTab, FolderTabShape)
                // 탭 윤곽선.
                .drawBehind {
                    // drawBehind comes before padding, so this outline spans the whole tab,
                    // padding included.
                    val path = folderTabPath(size.width, size.height, 12.dp.toPx(), 8.dp.toPx())
                    drawPath(path, paper.folderLine, style = Stroke(1.dp.toPx()))
                }
                .padding(start = 16.dp, top = 7.dp, end = 30.dp, bottom = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = tabLabel,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // 폴더 몸통 — 왼쪽 위 모서리만 각지다.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper.folder, FolderBodyShape)
                .border(1.dp, paper.folderLine, FolderBodyShape)
                .padding(8.dp),
            content = content,
        )
    }
}

/** 폴더 몸통 모양. 왼쪽 위 모서리만 0, 나머지는 12dp 둥근 모서리. */
private val FolderBodyShape = RoundedCornerShape(0.dp, 12.dp, 12.dp, 12.dp)

/** 오른쪽 위가 사선으로 잘린 폴더 탭 외곽선. */
internal fun folderTabPath(w: Float, h: Float, slope: Float, r: Float): Path {
    return Path().apply {
        moveTo(0f, h)
        lineTo(0f, r) // 왼쪽 세로변
        quadraticTo(0f, 0f, r, 0f) // 왼쪽 위 둥근 모서리
        lineTo(w - slope - r * 0.5f, 0f) // 윗변
        // The top edge stops slope + r/2 from the right (16dp here); the curve ends 0.55·slope
        // (6.6dp) from the right, at 45% of the height.
        quadraticTo(w - slope + r * 0.20f, 0f, w - slope * 0.55f, h * 0.45f) // 사선 경계
        lineTo(w, h) // 오른쪽 아래로
        // 아래변은 열어 둔다.
    }
}
