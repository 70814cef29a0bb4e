/*
 * Draws the document editor's formatting toolbar as a stateless view of a DocStyleState: it reads
 * the current run's style to show labels, selection marks and colour indicators, and turns each
 * tap into a single DocFormat passed to onFormat. The font, size and swatch menus each keep only a
 * local open flag, close themselves before reporting a pick, and report null for the default
 * choice rather than a concrete value. BarButton supplies the shared tinted look, and parse turns
 * stored hex strings into colours, falling back to null on failure.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.FormatColorText
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import com.tordetia.app.data.DocFonts
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.ui.common.onHoverChanged
import com.tordetia.app.util.ColorHex

/**
 * Formatting bar for the document editor: undo/redo, a font-family picker, a
 * size menu, **B I U S**, text/highlight swatch menus and clear formatting.
 * It renders the given [DocStyleState] and routes every edit through
 * [onFormat] (see [DocFormat]).
 *
 * Controls never take focus (`noFocusSteal`, `canFocus = false`) and the
 * dropdown menus use non-focusable `PopupProperties`.
 */
@Composable
fun DocFormatBar(
    state: DocStyleState,
    fonts: List<String>,
    canUndo: Boolean,
    canRedo: Boolean,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onFormat: (DocFormat) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The one-pixel outlineVariant border and zero elevations make the bar read as a flat outlined
    // strip.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            // Scrolls horizontally when the host is too narrow for the bar.
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The undo and redo buttons are disabled whenever canUndo or canRedo is false; the
            // icons carry no content description, so the tooltip string is their only label.
            BarButton("Undo (Ctrl+Z)", onUndo, enabled = canUndo, icon = { Icon(Icons.Outlined.Undo, null) })
            BarButton("Redo (Ctrl+Y)", onRedo, enabled = canRedo, icon = { Icon(Icons.Outlined.Redo, null) })
            BarDivider()
            // The font menu reports null for the default row, so this sends DocFormat.Font(null)
            // to drop a family override instead of naming a font.
            FontMenu(state.fontFamily, fonts) { onFormat(DocFormat.Font(it)) }
            // SizeMenu maps the Normal row to null, so picking 17 sends DocFormat.Size(null)
            // rather than Size(17f).
            SizeMenu(state.fontSizeSp) { onFormat(DocFormat.Size(it)) }
            BarDivider()
            // The same DocFormat.Bold is sent whether or not the run is already bold; active only
            // changes the tint, and the handler decides what toggling means.
            BarButton("Bold (Ctrl+B)", { onFormat(DocFormat.Bold) }, active = state.bold) { Text("B", fontWeight = FontWeight.Bold) }
            BarButton("Italic (Ctrl+I)", { onFormat(DocFormat.Italic) }, active = state.italic) { Text("I", fontStyle = FontStyle.Italic) }
            BarButton(
                "Underline (Ctrl+U)",
                { onFormat(DocFormat.Underline) },
                active = state.underline,
            ) { Text("U", textDecoration = TextDecoration.Underline) }
            BarButton(
                "Strikethrough",
                { onFormat(DocFormat.Strikethrough) },
                active = state.strikethrough,
            ) { Text("S", textDecoration = TextDecoration.LineThrough) }
            BarDivider()
            // A null or unparseable colorHex gives a null colour, and the indicator bar then falls
            // back to onSurface.
            val color = parse(state.colorHex)
            SwatchMenu(
                tooltip = "Text colour",
                icon = { Icon(Icons.Outlined.FormatColorText, null) },
                current = state.colorHex,
                indicator = color ?: MaterialTheme.colorScheme.onSurface,
                options = TEXT_COLORS,
                noneGlyph = "A",
            ) { onFormat(DocFormat.TextColor(it)) }
            // With no highlight, or one that fails to parse, the indicator is Color.Transparent,
            // so only its thin border shows.
            val highlight = parse(state.highlightHex)
            SwatchMenu(
                tooltip = "Highlight colour",
                icon = { Icon(Icons.Outlined.Brush, null) },
                current = state.highlightHex,
                indicator = highlight ?: Color.Transparent,
                options = HIGHLIGHTS,
                noneGlyph = "∅",
            ) { onFormat(DocFormat.Highlight(it)) }
            BarDivider()
            // Clear has no active state and always shows the plain onSurfaceVariant tint.
            BarButton("Clear formatting (Ctrl+Space)", { onFormat(DocFormat.Clear) }, icon = { Text("Tx") })
        }
    }
}

/** Fixed-size bar action; when active, the fill and glyph are tinted. */
@Composable
private fun BarButton(
    tooltip: String,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    // The background is clipped to the small shape before filling, so the active fill has rounded
    // corners, while the fixed 36dp size sits on the inner button modifier.
    TooltipIconButton(
        tooltip = tooltip,
        onClick = onClick,
        // Rounded soft fill when active; inactive buttons stay transparent.
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .background(
                if (active) MaterialTheme.colorScheme.secondaryContainer
                else Color.Transparent,
            ),
        buttonModifier = Modifier.noFocusSteal().size(36.dp),
        enabled = enabled,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Icon's default tint and Text's default colour both read LocalContentColor, so the
            // glyphs passed in pick up the active or inactive colour without setting one
            // themselves.
            CompositionLocalProvider(
                LocalContentColor provides
                    if (active) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            ) { icon() }
        }
    }
}

/**
 * Thin vertical rule, 1dp by 22dp with 4dp on each side, between groups of controls.
 */
@Composable
private fun BarDivider() {
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(22.dp)
            .background(MaterialTheme.colorScheme.outlineVariant),
    )
}

/**
 * Shows the current family name, or DocFonts.DEFAULT_LABEL when current is null, drawn in the
 * family DocFonts.family returns for it; picking a row closes the menu and reports that name, or
 * null for the default row.
 */
@Composable
private fun FontMenu(current: String?, fonts: List<String>, onPick: (String?) -> Unit) {
    // The open flag is remembered per menu, so it survives recomposition but is shared with
    // nothing else.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.noFocusSteal(),
            shape = MaterialTheme.shapes.small,
        ) {
            // The width is held between 72dp and 132dp, and long names are cut to one line with an
            // ellipsis so the bar does not jump as the font changes.
            Text(
                current ?: DocFonts.DEFAULT_LABEL,
                modifier = Modifier.widthIn(min = 72.dp, max = 132.dp),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontFamily = DocFonts.family(current),
            )
            Icon(
                Icons.Outlined.ArrowDropDown,
                contentDescription = "Font",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            properties = MENU_KEEPS_FOCUS,
        ) {
            // null = the document default (Geist).
            DropdownMenuItem(
                text = { Text(DocFonts.DEFAULT_LABEL, fontWeight = if (current == null) FontWeight.SemiBold else FontWeight.Normal) },
                onClick = { open = false; onPick(null) },
                modifier = Modifier.noFocusSteal(),
            )
            // A row is marked SemiBold only when its name equals current exactly; a current family
            // missing from fonts leaves only the default row unmarked too.
            fonts.forEach { f ->
                DropdownMenuItem(
                    text = { Text(f, fontWeight = if (current == f) FontWeight.SemiBold else FontWeight.Normal, fontFamily = DocFonts.family(f)) },
                    onClick = { open = false; onPick(f) },
                    modifier = Modifier.noFocusSteal(),
                )
            }
        }
    }
}

@Composable
private fun SizeMenu(current: Float?, onPick: (Float?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // A run with no size override is treated as body size for both the label and the selection
    // mark.
    val shown = current ?: DOC_BODY_SP
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.noFocusSteal(),
            shape = MaterialTheme.shapes.small,
        ) {
            // Whole sizes drop the decimal: 17f shows "17", while 17.5f keeps "17.5".
            Text(
                if (shown % 1f == 0f) shown.toInt().toString() else shown.toString(),
                modifier = Modifier.widthIn(min = 24.dp),
                color = MaterialTheme.colorScheme.onSurface,
            )
            Icon(
                Icons.Outlined.ArrowDropDown,
                contentDescription = "Font size",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            properties = MENU_KEEPS_FOCUS,
        ) {
            // Selection compares the float directly, so with current null the "17 · Normal" row is
            // the one marked, and a size not in SIZES marks no row.
            SIZES.forEach { (size, label) ->
                DropdownMenuItem(
                    text = { Text(label, fontWeight = if (shown == size) FontWeight.SemiBold else FontWeight.Normal) },
                    // The default body size clears the override (null = render at body size).
                    onClick = { open = false; onPick(if (size == DOC_BODY_SP) null else size) },
                    modifier = Modifier.noFocusSteal(),
                )
            }
        }
    }
}

/**
 * A bar button whose glyph sits over a small bar in the indicator colour opens a popup grid of
 * round swatches; picking one closes the menu and reports its hex, or null for the "none" entry.
 */
@Composable
private fun SwatchMenu(
    tooltip: String,
    icon: @Composable () -> Unit,
    current: String?,
    indicator: Color,
    options: List<Pair<String?, String>>,
    noneGlyph: String,
    onPick: (String?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        // The icon is boxed at 20dp so that the 3dp indicator strip below it lines up under every
        // icon.
        BarButton(tooltip, { open = true }, icon = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) { icon() }
                Box(
                    Modifier
                        .width(18.dp)
                        .height(3.dp)
                        .background(indicator)
                        .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant),
                )
            }
        })
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            properties = MENU_KEEPS_FOCUS,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                Text(
                    tooltip,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(8.dp))
                var hoveredName by remember { mutableStateOf<String?>(null) }
                // Five swatches per row: the nine text colours make rows of 5 and 4, and the seven
                // highlights make rows of 5 and 2.
                options.chunked(5).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { (hex, name) ->
                            val selected = hex == current
                            // Clipping comes before background and clickable, so both the fill and
                            // the click area are circular; a null or unparseable hex is filled
                            // with the surface colour.
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(parse(hex) ?: MaterialTheme.colorScheme.surface)
                                    .border(
                                        width = if (selected) 2.dp else 1.dp,
                                        color = if (selected) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.outlineVariant
                                        },
                                        shape = CircleShape,
                                    )
                                    // The hovered swatch's name replaces the selected one's below.
                                    .onHoverChanged { inside ->
                                        when {
                                            // Entering a swatch always takes over the caption, but
                                            // leaving clears it only if no other swatch has
                                            // claimed it since, so moving straight from one swatch
                                            // to the next does not blank the name.
                                            inside -> hoveredName = name
                                            hoveredName == name -> hoveredName = null
                                        }
                                    }
                                    .noFocusSteal()
                                    .handCursor()
                                    .clickable {
                                        // The menu closes before onPick runs, so a pick never
                                        // leaves the popup open.
                                        open = false
                                        onPick(hex)
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Only the null entry shows noneGlyph, which marks "no colour" on
                                // an otherwise plain surface-coloured circle.
                                if (hex == null) {
                                    Text(
                                        noneGlyph,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // The caption shows the hovered name if there is one, otherwise the name of the
                // option matching current, and an empty string when current matches no option.
                Text(
                    hoveredName ?: options.firstOrNull { it.first == current }?.second.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// Body text size; a run without its own size is shown at this size.
internal const val DOC_BODY_SP = 17f

// Choices offered in the size menu. Picking the `17` (Normal) row clears the
// size override rather than pinning 17.
private val SIZES = listOf(
    12f to "12",
    14f to "14",
    DOC_BODY_SP to "17 · Normal",
    20f to "20",
    24f to "24 · Heading",
    30f to "30",
    36f to "36 · Title",
)

// Text palette: "Automatic" (no colour) first, then 8 colours.
private val TEXT_COLORS: List<Pair<String?, String>> = listOf(
    null to "Automatic",
    "#FF1457DF" to "Blue",
    "#FFD93025" to "Red",
    "#FFE8710A" to "Orange",
    "#FF188038" to "Green",
    "#FF7B3FE4" to "Purple",
    "#FF0B8A8A" to "Teal",
    "#FF8D6E63" to "Brown",
    "#FF7A8797" to "Grey",
)

// Highlight palette: no-highlight first, then light annotation colours.
private val HIGHLIGHTS: List<Pair<String?, String>> = listOf(
    null to "No highlight",
    "#FFFFF3A3" to "Yellow",
    "#FFC9F2D0" to "Green",
    "#FFCFE3FF" to "Blue",
    "#FFFFD6E7" to "Pink",
    "#FFFFE0C2" to "Orange",
    "#FFE6DDFB" to "Lavender",
)

// Menu popups don't take keyboard focus.
internal val MENU_KEEPS_FOCUS = PopupProperties(focusable = false)

/**
 * Used on buttons, menu items and swatches so that clicking the bar does not move keyboard focus
 * away from whatever held it.
 */
fun Modifier.noFocusSteal(): Modifier = focusProperties { canFocus = false }

/**
 * Any exception from ColorHex.parse or from building the Color is caught by runCatching and
 * becomes null, and a null hex returns null without parsing, so callers only need to handle one
 * fallback.
 */
private fun parse(hex: String?): Color? =
    hex?.let { runCatching { Color(ColorHex.parse(it)) }.getOrNull() }
