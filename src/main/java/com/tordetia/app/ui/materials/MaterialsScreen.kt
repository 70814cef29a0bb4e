/*
 * Builds the Materials workspace in Compose: a scaffold with a snackbar host, wrapped in a drop
 * zone that turns dropped files into paths for MaterialsViewModel.addPaths, around a centred lazy
 * column holding a header and the materials library. The library reads the view model's documents
 * flow and its documentsLoaded flag. Until loading finishes it shows a skeleton, for an empty list
 * it shows an upload area, and otherwise it shows one row per document whose subtitle and trailing
 * content depend on the raw status string. The picking flag disables both choose buttons, and a
 * notice from the view model is shown once as a snackbar and then set back to null. A rename
 * dialog is driven by local state that holds the document being renamed.
 */
package com.tordetia.app.ui.materials

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.memory.MaterialKind
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.NameDialog
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.home.ListSkeleton
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.paper.DocumentGlyph
import com.tordetia.app.ui.paper.FolderPanel
import com.tordetia.app.ui.paper.WorkspaceGlyph
import com.tordetia.app.ui.paper.docKindOf
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.PageGutter

import java.io.File
import java.net.URI

/**
 * Drop-to-import for Materials. Wraps the whole screen: dropping files anywhere adds them, and an
 * overlay shows while a drag is in progress.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MaterialsDropZone(viewModel: MaterialsViewModel, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Only the drag callbacks below change this flag, and it decides whether the overlay is drawn
    // over the content.
    var dragging by remember { mutableStateOf(false) }
    // The Box gives the content and the overlay the same bounds, so the overlay's matchParentSize
    // covers exactly the wrapped screen.
    Box(
        modifier = modifier.dragAndDropTarget(
            shouldStartDragAndDrop = { true },
            target = object : DragAndDropTarget {
                override fun onStarted(event: DragAndDropEvent) { dragging = true }
                override fun onExited(event: DragAndDropEvent) { dragging = false }
                override fun onEnded(event: DragAndDropEvent) { dragging = false }
                // Returns false without calling the view model when nothing usable was dropped.
                // For example, a drag whose data is not a file list fails the cast, becomes an
                // empty list through orEmpty, and is rejected.
                override fun onDrop(event: DragAndDropEvent): Boolean {
                    dragging = false
                    // The safe cast yields null for any drag data that is not a files list, and
                    // orEmpty turns that null into an empty list.
                    val files = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty()
                    // Every dropped entry is normalised by dropPath, so the view model gets plain
                    // paths rather than URL strings.
                    val paths = files.map { dropPath(it) }
                    if (paths.isEmpty()) return false
                    viewModel.addPaths(paths)
                    return true
                }
            },
        ),
    ) {
        content()
        // Box stacks later children on top, so placing the overlay after content makes it cover
        // the screen while a drag is in progress.
        if (dragging) {
            Box(
                Modifier.matchParentSize()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.90f), MaterialTheme.shapes.large)
                    .border(2.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.large),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Drop to add these files to your materials",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/** A dropped file may arrive as a `file:` URL — turn it back into a path we can import. */
private fun dropPath(raw: String): String {
    // Only strings that begin with "file:" are converted, and any other string is passed through
    // unchanged.
    if (raw.startsWith("file:")) {
        return try {
            // A hierarchical URL is decoded, so "file:/home/me/notes%20v2.pdf" becomes
            // "/home/me/notes v2.pdf". An opaque one such as "file:notes.pdf" makes File(URI)
            // throw, and the fallback strips the prefix without decoding, giving "notes.pdf".
            File(URI(raw)).absolutePath
        } catch (_: Throwable) {
            raw.removePrefix("file:")
        }
    }
    return raw
}

/**
 * The materials folder: one row per material. Picking a ready one opens that material; each row can
 * also be renamed, retried or removed.
 */
@Composable
fun MaterialsLibrary(navController: NavHostController, viewModel: MaterialsViewModel, modifier: Modifier = Modifier) {
    val docs by viewModel.documents.collectAsState()
    // Holds the document whose rename dialog is open, and null means no dialog is shown.
    var renaming by remember { mutableStateOf<MemoryDocument?>(null) }

    Column(modifier.fillMaxWidth()) {
        // The loaded flag is checked before emptiness, so an empty list that has not yet loaded
        // shows three skeleton rows instead of flashing the upload area.
        if (!viewModel.documentsLoaded) {
            ListSkeleton(3)
        } else if (docs.isEmpty()) {
            UploadArea(picking = viewModel.picking, onChoose = viewModel::addFiles)
        } else {
            // One bordered block, one document per row.
            FolderPanel("Your materials · ${docs.size}") {
                ListGroup {
                    docs.forEachIndexed { index, doc ->
                        val ready = doc.status == "READY"
                        val failed = doc.status == "FAILED"
                        // Only ready rows navigate on click, so tapping a row that is being read
                        // or has failed does nothing.
                        GroupRow(
                            title = doc.displayName,
                            onClick = { if (ready) navController.navigate(Routes.material(doc.id)) },
                            subtitle = subtitleOf(doc),
                            leading = { FileGlyph(doc.displayName, failed) },
                            tail = {
                                when {
                                    // A failed row offers Retry, a row still being read shows a
                                    // spinner with "Reading", and a ready row has no tail because
                                    // the when has no branch for it.
                                    failed -> TextButton(onClick = { viewModel.retry(doc) }) { Text("Retry") }
                                    !ready -> {
                                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                        Spacer(Modifier.width(Spacing.xs))
                                        Text(
                                            text = "Reading",
                                            style = MaterialTheme.typography.labelMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            },
                            onRename = { renaming = doc },
                            onDelete = { viewModel.remove(doc.id) },
                            menuLabel = "More material options",
                            deleteLabel = "Remove from materials",
                        )
                        // A divider goes between rows but not after the last one, inset 64dp from
                        // the start.
                        if (index < docs.lastIndex) GroupDivider(startInset = 64.dp)
                    }
                }
            }

            // A standing invitation to keep dropping more in; "Choose files" only appears on an
            // empty folder.
            Spacer(Modifier.height(Spacing.sm))
            Text(
                text = "Drop more files anywhere on this page: PDF, Word (.docx), PowerPoint (.pptx), .txt or .md. " +
                    "Scanned PDFs and photos can't be read yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = Spacing.xxs),
            )
        }
    }

    // The dialog is composed outside the Column, only while renaming is set. Confirm renames by id
    // and then closes the dialog, and dismiss simply closes it.
    renaming?.let { doc ->
        NameDialog(
            title = "Rename material",
            label = "Name",
            initial = doc.displayName,
            onDismiss = { renaming = null },
            onConfirm = { viewModel.rename(doc.id, it); renaming = null },
        )
    }
}

/** The empty folder: a generous, labelled drop target. The real "drop" happens in the drop zone around the screen. */
@Composable
private fun UploadArea(picking: Boolean, onChoose: () -> Unit) {
    // The outline colour is read here in composable scope because the drawBehind lambda runs in a
    // draw scope, where MaterialTheme cannot be read.
    val dash = MaterialTheme.colorScheme.outline
    Column(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 260.dp)
            .background(LocalPaperColors.current.paper, MaterialTheme.shapes.large)
            .drawBehind {
                // Draws a dashed rounded outline behind the content, using dashes of 10 px and
                // gaps of 8 px with 12dp corners.
                drawRoundRect(
                    color = dash,
                    cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))),
                )
            }
            .padding(Spacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WorkspaceGlyph(Workspace.MATERIALS, size = 84.dp)
        Spacer(Modifier.height(Spacing.md))
        Text("Drop files here to add them", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(Spacing.xs))
        Text(
            text = "PDF, Word (.docx), PowerPoint (.pptx), .txt or .md. Scanned PDFs and photos can't be read yet.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.md))
        // The button is disabled while a pick is already in progress, and its label switches to
        // "Choosing…" so that a second picker cannot be raised.
        Button(onClick = onChoose, enabled = !picking, shape = MaterialTheme.shapes.small) {
            Text(if (picking) "Choosing…" else "Choose files")
        }
    }
}

private fun subtitleOf(doc: MemoryDocument): String {
    // A kind that MaterialKind cannot map falls back to the label "Material".
    val kind = MaterialKind.fromStorage(doc.kind)?.label ?: "Material"
    // READY gives the kind plus an optional count, FAILED gives the error or "unknown error" when
    // the error is blank, and PENDING gives a waiting note. Any other status reads as still
    // reading into parts.
    return when (doc.status) {
        "READY" -> buildString {
            append(kind)
            // The count is appended only when it is positive. Slides are used when the mime type
            // contains "presentation", so a one-page deck reads "<kind> · 1 slide" and a 12-page
            // PDF reads "<kind> · 12 pages".
            if (doc.pageCount > 0) {
                append(" · ${doc.pageCount}")
                append(if (doc.mimeType.contains("presentation")) (if (doc.pageCount == 1) " slide" else " slides") else if (doc.pageCount == 1) " page" else " pages")
            }
        }
        "FAILED" -> "Couldn't read it: ${doc.error.ifBlank { "unknown error" }}"
        "PENDING" -> "$kind · waiting to be read"
        else -> "$kind · reading into parts"
    }
}

/**
 * The file's glyph, chosen by the kind of file its name suggests.
 */
@Composable
private fun FileGlyph(name: String, failed: Boolean) {
    // The glyph kind comes from the file name through docKindOf, not from the stored kind that the
    // subtitle uses.
    DocumentGlyph(docKindOf(name), failed = failed)
}

/**
 * Materials workspace.
 *
 * When [openPicker] is set, the file picker is raised once the screen is up, as the "Choose files"
 * button would.
 */
@Composable
fun MaterialsScreen(
    navController: NavHostController,
    openPicker: Boolean = false,
    viewModel: MaterialsViewModel = viewModel(factory = MaterialsViewModel.factory(appContainer())),
) {
    // The documents are read here only to decide whether the header shows its add button.
    val docs by viewModel.documents.collectAsState()

    // The effect is keyed on openPicker, so it runs on first composition and again only when the
    // value changes. Recompositions with the same true value do not raise the picker a second
    // time.
    LaunchedEffect(openPicker) { if (openPicker) viewModel.addFiles() }
    val snackbar = remember { SnackbarHostState() }
    // Notices from the view model surface as a snackbar and are cleared once shown.
    LaunchedEffect(viewModel.notice) {
        // showSnackbar suspends until the snackbar is dismissed, and only then is the notice
        // cleared. If the notice changes meanwhile, the effect restarts with the new message, and
        // the later change to null restarts it with nothing to show.
        viewModel.notice?.let { message ->
            snackbar.showSnackbar(message)
            viewModel.notice = null
        }
    }

    // The scaffold's inner padding is applied to the drop zone, so the drop target and its overlay
    // stay clear of the snackbar area.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { TordetiaSnackbarHost(snackbar) },
    ) { inner ->
        MaterialsDropZone(viewModel, modifier = Modifier.fillMaxSize().padding(inner)) {
        // Anchoring to TopCenter keeps the width-limited list centred horizontally on wide
        // screens.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // The list fills the width up to ListMaxWidth, and the surrounding Box centres it on
            // wider screens.
            LazyColumn(
                modifier = Modifier.widthIn(max = ListMaxWidth).fillMaxWidth(),
                contentPadding = PaddingValues(start = PageGutter, end = PageGutter, bottom = Spacing.xl),
            ) {
                item {
                    ScreenHeader(
                        title = "Materials",
                        subtitle = "Lecture notes, textbooks, specifications and past papers. " +
                            "Open one to ask about it, practise questions and make flashcards.",
                        workspace = Workspace.MATERIALS,
                    ) {
                        // The header button appears only when documents exist, because the empty
                        // state has its own Choose files button in UploadArea.
                        if (docs.isNotEmpty()) {
                            Button(
                                onClick = { viewModel.addFiles() },
                                enabled = !viewModel.picking,
                                shape = MaterialTheme.shapes.small,
                            ) {
                                Icon(Icons.Outlined.Add, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(if (viewModel.picking) "Choosing…" else "Add materials")
                            }
                        }
                    }
                }

                // Adds a fixed gap between the header and the library.
                item { Spacer(Modifier.height(Spacing.md)) }

                // The whole library is one lazy item, so all of its rows are composed together
                // instead of one by one as they scroll into view.
                item { MaterialsLibrary(navController, viewModel) }
            }
        }
        }
    }
}
