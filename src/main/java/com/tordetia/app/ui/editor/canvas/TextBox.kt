package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.EmbedKind
import com.tordetia.app.data.FormatAction
import com.tordetia.app.data.MinimizedShape
import com.tordetia.app.data.RichText
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.applyTo
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import com.tordetia.app.data.toTextSpans
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.MarkdownRenderer
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/**
 * One text box on the canvas.
 *
 * Each box keeps its own inline-styled text in [CanvasBox.spans], so inline styling
 * (bold/italic/underline/color) never affects neighbouring boxes.
 *
 * This composable renders just ONE box. It owns its per-box [TextFieldValue] cursor/selection
 * state and reports back through callbacks rather than mutating VM state directly:
 * text edits → [onBoxSpansChange], focus gain → [onFocusChanged], selection and cursor
 * changes → [onSelectionChange]. Formatting requests from [EditorViewModel.formatRequests]
 * are collected while the box is shown.
 *
 * [BasicTextField] is used (not TextField) because each box draws its own frame.
 */
@Composable
fun CanvasTextBox(
  box: CanvasBox,
  boxStyle: TextStyle,
  cursorBrush: SolidColor,
  focusedBoxId: String?,
  activeHandwritingBoxId: String?,
  highlightColor: Color,
  boxBorder: Color,
  boxFocusBorder: Color,
  onFocusChanged: (String) -> Unit,
  onBoxSpansChange: (String, List<TextSpan>) -> Unit,
  onSelectionChange: (String, TextFieldValue) -> Unit,
  onBoxLayout: (String, Float, Float) -> Unit = { _, _, _ -> },
  onTextLayoutResult: (String, TextLayoutResult) -> Unit = { _, _ -> },
  // Called with the link title when a wiki-link in a markdown preview box is tapped.
  onLinkTap: (String) -> Unit = {},
  viewModel: EditorViewModel,
  focusRequesters: MutableMap<String, FocusRequester>,
  lined: Boolean = false,
  // Space held down pans the canvas; spaceTyped tells whether its first space was typed here.
  spaceHeld: State<Boolean>? = null,
  spaceTyped: MutableState<Boolean?>? = null,
) {
  val density = LocalDensity.current
  val isFocused = box.id == focusedBoxId
  // Handwriting mode highlights the box it's currently filling.
  val isHandwriting = box.id == activeHandwritingBoxId

  // Keyed by id so each box gets its own requester, registered in the shared map so other code can
  // move focus to this box.
  val focusRequester = remember(box.id) {
    FocusRequester().also { focusRequesters[box.id] = it }
  }
  val boxColor = boxStyle.color

  // Keyed by id so a reused slot does not carry another box's text or cursor into this one.
  var tfv by remember(box.id) {
    mutableStateOf(
      TextFieldValue(
        annotatedString = box.spans.toAnnotatedString(boxColor),
      ),
    )
  }

  LaunchedEffect(box.id) {
    // Applies format requests aimed at this box to its text, then reports the new spans and value.
    viewModel.formatRequests.collect { req ->
      // Requests for other boxes are skipped.
      if (req.boxId == box.id) {
        val newAnnotated = req.action.applyTo(tfv.annotatedString, tfv.selection)
        // Rebuilding the value keeps the old selection, so the formatted range stays selected;
        // the composition is not carried over.
        tfv = TextFieldValue(newAnnotated, tfv.selection)
        onBoxSpansChange(box.id, newAnnotated.toTextSpans(boxColor))
        // This runs after the state write, so the callback receives the formatted text.
        onSelectionChange(box.id, tfv)
      }
    }
  }

  // Runs whenever the view model hands back new spans. If the text and runs already match, the local
  // value is left alone so the cursor and selection survive the round trip of the field's own
  // edits. Otherwise the cursor goes to the end when the new text only extends the old one (typing
  // "ab" then receiving "abcd" puts the cursor at 4); any other change keeps the old cursor start,
  // capped to the new length. A new box colour (the theme changed) redraws the runs in it.
  LaunchedEffect(box.spans, boxColor) {
    val current = tfv.annotatedString.text
    val expected = box.spans.joinToString("") { it.text }
    if (current != expected) {
      val newSel = if (expected.startsWith(current)) {
        expected.length
      } else {
        kotlin.math.min(tfv.selection.start, expected.length)
      }
      tfv = TextFieldValue(
        annotatedString = box.spans.toAnnotatedString(boxColor),
        selection = TextRange(newSel),
      )
    } else if (RichText.normalize(tfv.annotatedString.toTextSpans(boxColor)) != RichText.normalize(box.spans)) {
      // Same text, other runs (an undone or redone style): the field shows them and keeps its
      // caret and selection.
      tfv = tfv.copy(annotatedString = box.spans.toAnnotatedString(boxColor))
    }
  }

  // A plain (non-embed) box in preview mode renders its markdown instead of an
  // editor. Focus still shows the editor so the markup can be fixed in place;
  // embed boxes have no markdown to render and keep their custom render path.
  val isPreview = box.embed == null &&
    viewModel.markdownPreview && !isFocused && !isHandwriting
  // Notebook lines mode: borders hidden unless focused, handwriting-filling, or
  // the box carries an explicit per-box color override.
  val baseBorderColor = when {
    isHandwriting -> highlightColor
    // Handwriting takes precedence over focus when picking the border color.
    isFocused -> boxFocusBorder
    else -> boxBorder
  }
  // In lined mode the border is hidden unless the box is focused, being filled by handwriting, or
  // has its own border color.
  val borderIsVisible = !lined || isFocused || isHandwriting || box.borderColorHex != null
  val borderColor = if (!borderIsVisible) {
    Color.Transparent
  } else {
    // A hex that fails to parse falls back to the state-based color instead of throwing during
    // composition.
    box.borderColorHex?.let { hex -> runCatching { Color(ColorHex.parse(hex)) }.getOrNull() }
      ?: baseBorderColor
  }
  // A thicker border marks the handwriting target or a box with its own border color.
  val borderWidth = if (isHandwriting || box.borderColorHex != null) 2.dp else 1.dp
  // Compact frame in lined mode.
  val verticalPadding = if (lined) 0.dp else 4.dp

  // Height is only a minimum, so a text box grows with its content, and onSizeChanged reports the
  // measured pixel size, which can exceed box.height.
  val boxModifier = Modifier.offset { IntOffset(box.x.roundToInt(), box.y.roundToInt()) }
    .then(
      Modifier
        .width(with(density) { box.width.toDp() })
        .heightIn(min = with(density) { box.height.toDp() }),
    )
    .then(
      Modifier.onSizeChanged { size ->
        onBoxLayout(box.id, size.width.toFloat(), size.height.toFloat())
      },
    )
    .testTag("editor_textbox")

  // No background at rest; a handwriting-filling box keeps a subtle highlight.
  val bg = when {
    // Transparent at rest; only the handwriting target gets a faint tint.
    isHandwriting -> highlightColor.copy(alpha = 0.08f)
    else -> Color.Transparent
  }

  val onValueChange = { newTfv: TextFieldValue ->
    // The field hands edits back as plain text, so the edit is folded into the box's runs (inserted
    // text takes its neighbour's style) and the field gets the styled value back. Runs carry no
    // colour of their own where they show the box colour.
    val caret = if (newTfv.selection.collapsed) newTfv.selection.start else null
    val spans = RichText.applyEdit(tfv.annotatedString.toTextSpans(boxColor), newTfv.text, caret)
    tfv = newTfv.copy(annotatedString = spans.toAnnotatedString(boxColor))
    onBoxSpansChange(box.id, spans)
    onSelectionChange(box.id, tfv)
  }

  // Where the first space of a held Space went in this box, so that a Space pan takes it back out.
  var heldSpaceAt by remember(box.id) { mutableStateOf(-1) }
  LaunchedEffect(spaceTyped?.value) {
    val at = heldSpaceAt
    if (spaceTyped?.value == false && tfv.text.getOrNull(at) == ' ') {
      val text = FormatAction.ReplaceSelection("").applyTo(tfv.annotatedString, TextRange(at, at + 1))
      onValueChange(TextFieldValue(text, TextRange(at)))
    }
    if (spaceTyped?.value != true) heldSpaceAt = -1
  }

  Box(modifier = boxModifier, contentAlignment = Alignment.TopStart) {
    // Branch order matters: a minimized box always shows its sprite, even if it is an embed, and
    // embeds never reach the preview or the editor.
    when {
      // Minimized shape sprite.
      box.minimized -> MinimizedSprite(box = box, borderColor = borderColor, borderWidth = borderWidth)
      // An embedded card (image / file), not editable text.
      box.embed != null -> CanvasBoxEmbed(
        box = box,
        borderColor = borderColor,
        borderWidth = borderWidth,
      )
      // Markdown preview for plain text boxes.
      isPreview -> MarkdownPreviewBox(
        content = box.spans.toPlainText(),
        boxStyle = boxStyle,
        borderColor = borderColor,
        borderWidth = borderWidth,
        onLinkTap = onLinkTap,
      )
      else -> BasicTextField(
        value = tfv,
        onValueChange = onValueChange,
        textStyle = boxStyle,
        cursorBrush = cursorBrush,
        modifier = Modifier
          .fillMaxWidth()
          // The frame takes the box's own height when that is taller than the text.
          .heightIn(min = with(density) { box.height.toDp() })
          .onPreviewKeyEvent { e ->
            val typedSpace = e.type == KeyEventType.Unknown && e.utf16CodePoint == ' '.code
            if (!typedSpace || spaceTyped == null || spaceHeld?.value != true) return@onPreviewKeyEvent false
            // A held Space types its first space as usual (a Space pan takes it back out); its
            // repeats, and any space after a pan, type nothing.
            if (spaceTyped.value != null) return@onPreviewKeyEvent true
            spaceTyped.value = true
            heldSpaceAt = tfv.selection.min
            false
          }
          .onFocusChanged { if (it.isFocused) onFocusChanged(box.id) }
          .focusRequester(focusRequester),
        onTextLayout = { result -> onTextLayoutResult(box.id, result) },
        decorationBox = { inner ->
          Box(
            modifier = Modifier
              .padding(horizontal = 8.dp, vertical = verticalPadding)
              .clip(RoundedCornerShape(6.dp))
              .background(bg, RoundedCornerShape(6.dp))
              .border(borderWidth, borderColor, RoundedCornerShape(6.dp)),
          ) {
            inner()
          }
        },
      )
    }

    // Drawn after the content so the dot sits on top of it.
    FocusOverlays(isFocused)
  }
}

/**
 * A minimized box's sprite: a small shape outlined in the border color, marked
 * with the first letter or digit of the box text (or the first character of the
 * embed name, or '?').
 */
@Composable
private fun MinimizedSprite(box: CanvasBox, borderColor: Color, borderWidth: Dp) {
  // Only letters and digits count from the text; "  #1 plan" gives '1'. The embed name fallback
  // takes its first character whatever it is.
  val text = box.spans.joinToString("") { it.text }.trim()
  val mark = text.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
    ?: box.embed?.name?.firstOrNull()?.uppercaseChar() ?: '?'
  val shape = when (box.minimizedShape) {
    MinimizedShape.TRIANGLE -> TriangleShape
    MinimizedShape.CIRCLE -> CircleShape
    else -> RoundedCornerShape(10.dp)
  }
  Box(
    modifier = Modifier
      .size(56.dp)
      .clip(shape)
      .background(MaterialTheme.colorScheme.surface, shape)
      .border(borderWidth, borderColor, shape)
      .padding(4.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = mark.toString(),
      color = borderColor,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
      // Triangle's mass sits below centre — nudge the mark into it so it
      // reads optically centered inside the shape.
      modifier = if (box.minimizedShape == MinimizedShape.TRIANGLE) Modifier.offset(y = 5.dp) else Modifier,
    )
  }
}

/** Marker dot at the bottom-right corner of the focused box. */
@Composable
private fun BoxScope.FocusOverlays(isFocused: Boolean) {
  if (!isFocused) return
  Box(
    modifier = Modifier
      .size(16.dp)
      .align(Alignment.BottomEnd)
      .offset(x = 4.dp, y = 4.dp)
      .clip(CircleShape)
      .background(MaterialTheme.colorScheme.primary),
  )
}

/**
 * Renders the box's markdown content as inline-styled text (not a raw string):
 * headings, bold/italic, `code`, bullets and checkboxes look like the result,
 * not the markup source.
 */
@Composable
private fun MarkdownPreviewBox(
  content: String,
  boxStyle: TextStyle,
  borderColor: Color,
  borderWidth: Dp,
  onLinkTap: (String) -> Unit,
) {
  val accent = MaterialTheme.colorScheme.primary
  val muted = MaterialTheme.colorScheme.onSurfaceVariant
  val success = LocalTordetiaSemanticColors.current.success
  val base = SpanStyle(
    color = boxStyle.color,
    fontSize = boxStyle.fontSize,
    fontWeight = boxStyle.fontWeight,
    fontStyle = boxStyle.fontStyle,
    fontFamily = boxStyle.fontFamily,
    textDecoration = boxStyle.textDecoration,
  )
  // Re-rendered only when the content, the base style or one of the three colors changes.
  val rendered = remember(content, base, accent, muted, success) {
    MarkdownRenderer.renderForPreview(content, base, accent, muted, success)
  }
  val shape = RoundedCornerShape(6.dp)
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 8.dp, vertical = 4.dp)
      .clip(shape)
      .border(borderWidth, borderColor, shape)
      .padding(horizontal = 4.dp, vertical = 2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // An unspecified box color falls back to onSurface so preview text stays visible.
    val textColor = if (boxStyle.color != Color.Unspecified) {
      boxStyle.color
    } else {
      MaterialTheme.colorScheme.onSurface
    }
    // ClickableText gives wiki-link spans tap targets; a tap on a link reports its title.
    ClickableText(
      text = rendered.text,
      modifier = Modifier.fillMaxWidth(),
      style = boxStyle.copy(color = textColor),
      onClick = { offset ->
        rendered.wikiLinks
          .firstOrNull { offset in it.range }
          ?.let { onLinkTap(it.title) }
      },
    )
  }
}

/**
 * Renders an embedded file: an image card scales the real picture to fit the
 * box (decoded once per file path, downscaled for memory); a file card shows
 * an icon and the file name. A missing image file degrades to a small
 * "can't be loaded" note inside the card.
 */
@Composable
private fun CanvasBoxEmbed(box: CanvasBox, borderColor: Color, borderWidth: Dp) {
  val embed = box.embed ?: return
  val shape = RoundedCornerShape(6.dp)
  // Embeds use a fixed height from box.height, unlike text boxes, which can grow.
  val boxHeight = with(LocalDensity.current) { box.height.toDp() }
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(boxHeight)
      .padding(horizontal = 8.dp, vertical = 4.dp)
      .clip(shape)
      .background(MaterialTheme.colorScheme.surface, shape)
      .border(borderWidth, borderColor, shape),
    contentAlignment = Alignment.TopStart,
  ) {
    when (embed.kind) {
      EmbedKind.IMAGE -> {
        // An empty path leaves the card blank rather than showing the load-failure note.
        if (embed.filePath.isNotEmpty()) {
          EmbedImage(filePath = embed.filePath, modifier = Modifier.fillMaxSize().padding(4.dp))
        }
      }
      EmbedKind.FILE -> EmbedFile(name = embed.name)
    }
  }
}

@Composable
private fun EmbedImage(filePath: String, modifier: Modifier) {
  // Decoded once per path and kept across recompositions; the decode runs on the composition
  // thread.
  val bitmap = remember(filePath) { decodeDownscaled(filePath, maxDim = 1400) }
  if (bitmap != null) {
    Image(
      bitmap = bitmap,
      contentDescription = null,
      contentScale = ContentScale.Fit,
      modifier = modifier,
    )
  } else {
    Text(
      text = "Image couldn't be loaded",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
      modifier = Modifier.padding(12.dp),
    )
  }
}

@Composable
private fun EmbedFile(name: String) {
  Row(
    modifier = Modifier
      .fillMaxSize()
      .padding(horizontal = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      Icons.AutoMirrored.Outlined.InsertDriveFile,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.width(10.dp))
    Text(
      text = name,
      color = MaterialTheme.colorScheme.onSurface,
      style = MaterialTheme.typography.bodyMedium,
      maxLines = 2,
      modifier = Modifier.fillMaxWidth(),
    )
  }
}

/** Loads an image file into a Compose [ImageBitmap], downscaling AWT-side to [maxDim]px. */
private fun decodeDownscaled(path: String, maxDim: Int): ImageBitmap? {
  // A read error and ImageIO returning null for an unreadable format both end as null, which shows
  // the note.
  val src = runCatching { ImageIO.read(File(path)) }.getOrNull() ?: return null
  if (src.width <= 0 || src.height <= 0) return null
  // The scale is capped at 1, so images are only ever shrunk. For a 2800×1000 image and maxDim
  // 1400, scale = 0.5, giving 1400×500.
  val scale = minOf(1.0, maxDim.toDouble() / maxOf(src.width, src.height))
  val scaled = if (scale >= 1.0) {
    src
  } else {
    // Very thin images can round to zero; 5000×2 at 0.28 gives a height of 0.56, which is raised
    // to 1.
    val w = (src.width * scale).toInt().coerceAtLeast(1)
    val h = (src.height * scale).toInt().coerceAtLeast(1)
    // ARGB keeps any transparency from the source.
    BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { out ->
      val g: Graphics2D = out.createGraphics()
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
      g.drawImage(src, 0, 0, w, h, null)
      // Releases the graphics context once drawing is finished.
      g.dispose()
    }
  }
  return scaled.toComposeImageBitmap()
}
