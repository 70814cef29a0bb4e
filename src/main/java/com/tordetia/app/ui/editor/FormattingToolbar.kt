/*
 * Draws a two-row editing toolbar in Compose: a formatting row for bold, italic, underline,
 * strikethrough, font size and text colour, and an optional row of AI actions on the highlighted
 * text. It reads its current look from FormattingState, and it only reports user choices through
 * the callbacks, so it never changes that state itself. Two local flags control the colour and
 * font-size dropdowns, and opening either one closes the other. When the font size is null, 16 is
 * used for the label, the step buttons and the dropdown highlight.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.FormatStrikethrough
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.tordetia.app.ui.common.MorphingLoader
import com.tordetia.app.ui.common.Tooltip
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.colorName
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.util.ColorHex

/** Palette offered by the colour picker. */
private val PRESET_COLORS = listOf(
    "#000000", "#FF0000", "#FF6600", "#FFD700", "#008000",
    "#0000FF", "#4B0082", "#800080", "#808080", "#FFFFFF",
)

/**
 * @param onSeparateForAi the AI-enrichment action; `null` hides it. [onFollowUpSelection] runs a
 * follow-up action against the highlighted text. As in [DocFormatBar], no control or menu takes the
 * keyboard focus, so the focused text box keeps its selection.
 */
@Composable
fun FormattingToolbar(
    state: FormattingState,
    onBold: () -> Unit,
    onItalic: () -> Unit,
    onUnderline: () -> Unit,
    onStrikethrough: () -> Unit,
    onColor: (String) -> Unit,
    onFontSize: (Float) -> Unit,
    modifier: Modifier = Modifier,
    onSeparateForAi: (() -> Unit)? = null,
    onFollowUpSelection: ((FollowUpKind) -> Unit)? = null,
    busy: FollowUpKind? = null,
) {
// Each flag is remembered for the life of this composable and drives the `expanded` value of one
// DropdownMenu. Both flags are reset when the menu is dismissed or an entry is picked.
var showColorPicker by remember { mutableStateOf(false) }
var showFontSizePicker by remember { mutableStateOf(false) }

// The caller's modifier wraps the whole toolbar, and fillMaxWidth and the surfaceVariant
// background are added after it.
Column(modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)) {
    // Row 1: Formatting controls
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each toggle is drawn filled while its FormattingState flag is true, so the button
        // mirrors the formatting of the current selection.
        ToggleIconButton("Bold", state.bold, icon = { Icon(Icons.Outlined.FormatBold, null) }, onBold)
        ToggleIconButton("Italic", state.italic, icon = { Icon(Icons.Outlined.FormatItalic, null) }, onItalic)
        ToggleIconButton("Underline", state.underline, icon = { Icon(Icons.Outlined.FormatUnderlined, null) }, onUnderline)
        ToggleIconButton(
            "Strikethrough",
            state.strikethrough,
            icon = { Icon(Icons.Outlined.FormatStrikethrough, null) },
            onStrikethrough,
        )

        Spacer(Modifier.width(4.dp))

        // Font size picker
        Text(
            (state.fontSizeSp?.toInt() ?: 16).toString(),
            style = MaterialTheme.typography.labelSmall,
        )
        // Steps down by 2 from the current size, or from 16 when it is null, and never goes below
        // 4. For example, 16 gives 14, 5 gives 4 and 4 stays 4. The result is not snapped to
        // FONT_SIZES, so 15 gives 13.
        TooltipIconButton(
            "Decrease font size",
            { onFontSize(((state.fontSizeSp ?: 16f) - 2f).coerceAtLeast(4f)) },
            buttonModifier = Modifier.noFocusSteal(),
            icon = { Icon(Icons.Outlined.FormatSize, null) },
        )
        // Steps up by 2 with no upper limit. For example, 48 gives 50, which is not in FONT_SIZES,
        // so no dropdown entry is highlighted afterwards.
        TooltipIconButton(
            "Increase font size",
            { onFontSize((state.fontSizeSp ?: 16f) + 2f) },
            buttonModifier = Modifier.noFocusSteal(),
            icon = { Icon(Icons.Outlined.FormatSize, null) },
        )

        Spacer(Modifier.width(4.dp))

        // Color picker
        Box {
            // The swatch is filled with the current colour only when colorHex is non-null.
            // Otherwise it shows just the outline ring.
            Tooltip("Text colour") {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                        .noFocusSteal()
                        .handCursor()
                        .clickable(onClickLabel = "Text colour", role = Role.Button) {
                            // Opening the colour menu also clears the font-size flag, so only one
                            // dropdown is expanded at a time.
                            showColorPicker = true
                            showFontSizePicker = false
                        }
                        .semantics { contentDescription = "Text colour" }
                        .then(
                            state.colorHex?.let {
                                // The fill is added last in the chain, inside the border modifier,
                                // so the outline ring is drawn on top of the colour and stays
                                // visible even for white or a colour close to the background.
                                Modifier.background(
                                    Color(ColorHex.parse(it)),
                                    CircleShape,
                                )
                            } ?: Modifier,
                        ),
                )
            }
            // The menu's expansion is bound to showColorPicker. Dismissing the menu, for example
            // by tapping outside it, resets the flag so the next click can reopen it.
            DropdownMenu(
                expanded = showColorPicker,
                onDismissRequest = { showColorPicker = false },
                properties = MENU_KEEPS_FOCUS,
            ) {
                // Splits the ten presets into two rows of five, giving a 5 x 2 grid of swatches.
                PRESET_COLORS.chunked(5).forEach { row ->
                    Row(
                        modifier = Modifier.padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { hex ->
                            val bg = Color(ColorHex.parse(hex))
                            // The name from colorName labels the tooltip, the click action and the
                            // content description, so all three read the same.
                            val name = colorName(hex)
                            Tooltip(name) {
                                Box(
                                    Modifier
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .background(bg, CircleShape)
                                        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                                        .noFocusSteal()
                                        .handCursor()
                                        .clickable(onClickLabel = name, role = Role.Button) {
                                            // The preset hex string is passed to the caller
                                            // unchanged, and then the menu closes.
                                            onColor(hex)
                                            showColorPicker = false
                                        }
                                        .semantics { contentDescription = name },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Font size dropdown
        Box {
            // Opens the size list and closes the colour menu, which mirrors the colour swatch's
            // click handler.
            TooltipIconButton(
                "Font size",
                {
                    showFontSizePicker = true
                    showColorPicker = false
                },
                buttonModifier = Modifier.noFocusSteal(),
                icon = { Icon(Icons.Outlined.FormatSize, null) },
            )
            DropdownMenu(
                expanded = showFontSizePicker,
                onDismissRequest = { showFontSizePicker = false },
                properties = MENU_KEEPS_FOCUS,
            ) {
                // Scrolls sideways so all ten size entries stay reachable when the menu is
                // narrower than the row.
                Row(
                    Modifier
                        .padding(8.dp)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // An entry is highlighted in the primary colour only when it equals the
                    // current size exactly as a Float. A null size highlights 16, and a size
                    // reached by the step buttons, such as 13, highlights nothing.
                    FONT_SIZES.forEach { size ->
                        val fontSizeSp = state.fontSizeSp ?: 16f
                        val color = if (size == fontSizeSp) MaterialTheme.colorScheme.primary else Color.Unspecified
                        Text(
                            size.toInt().toString(),
                            style = MaterialTheme.typography.labelSmall,
                            color = color,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .noFocusSteal()
                                .clickable {
                                    // Sends the chosen list value as a Float and closes the menu
                                    // in the same click.
                                    onFontSize(size)
                                    showFontSizePicker = false
                                }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
    }

    // Row 2: AI actions
    if (onSeparateForAi != null || onFollowUpSelection != null) {
        // This row appears only when at least one AI callback is supplied. It scrolls sideways
        // because the number of chips depends on FollowUpKind.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed caption tells the user that these chips act on the current text selection,
            // not on the whole document.
            Text(
                "Highlighted text",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(end = 2.dp),
            )
            // One chip is made for each FollowUpKind in declaration order. All of them are
            // disabled while any kind is busy, and only the busy kind shows the MorphingLoader;
            // the other chips leave their leading icon empty.
            if (onFollowUpSelection != null) {
                // Every follow-up kind except flashcards.
                FollowUpKind.values()
                    .filter { it != FollowUpKind.FLASHCARDS }
                    .forEach { kind ->
                        AssistChip(
                            onClick = { onFollowUpSelection(kind) },
                            label = { Text(kind.label) },
                            enabled = busy == null,
                            modifier = Modifier.noFocusSteal(),
                            leadingIcon = {
                                if (busy == kind) MorphingLoader(Modifier.size(14.dp))
                            },
                        )
                    }
            }
            // Calls onSeparateForAi directly without passing the selection, so the caller must
            // work out what is highlighted.
            if (onSeparateForAi != null) {
                // Shares the follow-up chips' enabled state, so it is disabled while one is busy.
                AssistChip(
                    onClick = onSeparateForAi,
                    label = { Text("Separate for AI") },
                    leadingIcon = { Icon(Icons.Outlined.AutoAwesome, null) },
                    enabled = busy == null,
                    modifier = Modifier.noFocusSteal(),
                )
            }
        }
    }
}
}

/**
 * The fixed sizes offered by the dropdown, in ascending order. The step buttons can produce values
 * outside this list.
 */
private val FONT_SIZES = listOf(12f, 14f, 16f, 18f, 20f, 24f, 28f, 32f, 36f, 48f)

/**
 * A single toggle control that shows a filled icon button when active and a plain one when
 * inactive, wrapped in a tooltip with the same label. Both branches share one modifier, so size,
 * focus behaviour and accessibility text stay the same when the state flips.
 */
@Composable
private fun ToggleIconButton(
    label: String,
    active: Boolean,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // Built once and passed to both button variants, so the 36 dp size and the semantics do not
    // depend on which branch is drawn.
    val described =
        Modifier
            .noFocusSteal()
            .size(36.dp)
            .semantics {
                contentDescription = label
                // Screen readers announce the toggle state as "On" or "Off" next to the label,
                // because the look of the button alone cannot convey it.
                stateDescription = if (active) "On" else "Off"
            }
    Tooltip(label) {
        if (active) {
            FilledIconButton(onClick = onClick, modifier = described) {
            // Clearing the icon's semantics leaves the button's own label and state as its only
            // accessibility text.
            Box(Modifier.clearAndSetSemantics { }) {
                icon()
            }
        }
        } else {
            // When inactive, a plain IconButton with the same modifier and icon wrapper is used,
            // so only the visual fill differs.
            IconButton(onClick = onClick, modifier = described) {
                Box(Modifier.clearAndSetSemantics { }) {
                    icon()
                }
            }
        }
    }
}
