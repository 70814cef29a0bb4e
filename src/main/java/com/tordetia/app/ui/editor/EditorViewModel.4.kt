package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.EnhanceStyle
import com.tordetia.app.data.FormatRequest
import com.tordetia.app.data.WritingMode
import com.tordetia.app.ink.InkStroke
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EditorViewModel : ViewModel() {

 val boxes = mutableStateListOf<CanvasBox>()
 val connectors = mutableStateListOf<CanvasConnector>()

 /** Handwriting strokes. A state list, so add/remove update the canvas first-hand. */
 val inkStrokes = mutableStateListOf<InkStroke>()

 /** Set whenever [inkStrokes] is replaced or mutated in place, so the canvas knows to recompute
  * its ink bounds. A plain flag (not state), so flipping it does not itself trigger a
  * recomposition. */
 internal var inkBoundsDirty = false
 var eraserMode by mutableStateOf(false)
 private set
 var eraserCursor by mutableStateOf<Offset?>(null)
 private set

 /**
  * Leaving eraser mode clears the cursor so none is left on the canvas.
  */
 fun toggleEraserMode() { eraserMode = !eraserMode; if (eraserMode) { endHandwriting(); setInkStatus(null) } else eraserCursor = null }
 var boxDragGuide by mutableStateOf<BoxDragGuide?>(null)
 private set

 /** Live cursor/selection in the focused text field. */
 var focusedBoxSelection by mutableStateOf(TextFieldValue(""))
 private set

 /** Whether a markdown note is shown as rendered preview instead of the raw-text field. */
 var markdownPreview by mutableStateOf(false)
 private set
 fun toggleMarkdownPreview() { markdownPreview = !markdownPreview }

 // Undo/redo: snapshots of the title, boxes, connectors and ink strokes. Drags coalesce while
 // they happen; the history keeps at most 60 snapshots, dropping the oldest.
 private val undoStack = ArrayDeque<EditSnapshot>()
 private val redoStack = ArrayDeque<EditSnapshot>()
 var canUndo by mutableStateOf(false)
 private set
 var canRedo by mutableStateOf(false)
 private set

 /** When the last undo checkpoint was pushed, for coalescing a run of drag frames. */
 private var lastHistoryPushAt = 0L
 /** Snapshot the current layout before a change. `coalesce` (drag frames) folds a quick run
  * into one checkpoint but still clears redo. */
 private fun pushUndo(coalesce: Boolean) {
  // toList copies the state lists, so later edits do not change the snapshot.
  val snap = EditSnapshot(title, boxes.toList(), connectors.toList(), inkStrokes.toList())
  val last = undoStack.lastOrNull()
  val now = System.currentTimeMillis()
  // Folds only within 1 s of the previous push and only while the boxes' ids, positions, sizes and
  // embeds match the top checkpoint. Frames at 0, 400, 800 and 1200 ms each fall within 1 s of the
  // one before, so the window keeps sliding.
  val coalesced = coalesce && last != null && (now - lastHistoryPushAt) < 1_000 &&
   sameLayout(last.boxes, snap.boxes)
  // A snapshot equal to the top checkpoint is not pushed again, and neither is one folded into a
  // drag run.
  if (last != snap && !coalesced) {
   undoStack.addLast(snap)
   // Caps the history at 60 by dropping the oldest checkpoint.
   if (undoStack.size > 60) undoStack.removeFirst()
  }
  // Redo is cleared even when no checkpoint was added, since any new change ends the redo branch.
  redoStack.clear()
  lastHistoryPushAt = now
  canUndo = undoStack.isNotEmpty(); canRedo = false
 }
 /** Same box ids, positions, sizes and embeds (ignoring text) — two drag frames of one resting state. */
 private fun sameLayout(a: List<CanvasBox>, b: List<CanvasBox>): Boolean {
  if (a.size != b.size) return false
  val byId = b.associateBy { it.id }
  // A box id missing from b yields null, and `== true` turns that into false.
  return a.all { x -> byId[x.id]?.let { it.x == x.x && it.y == x.y && it.width == x.width && it.height == x.height && it.embed == x.embed } == true }
 }
 fun undo() {
  val snap = undoStack.removeLastOrNull() ?: return
  // The current state goes onto redo before restoring, so redo can come back to it.
  redoStack.addLast(EditSnapshot(title, boxes.toList(), connectors.toList(), inkStrokes.toList()))
  applySnapshot(snap)
  canUndo = undoStack.isNotEmpty(); canRedo = true
 }
 fun redo() {
  val snap = redoStack.removeLastOrNull() ?: return
  undoStack.addLast(EditSnapshot(title, boxes.toList(), connectors.toList(), inkStrokes.toList()))
  applySnapshot(snap)
  canUndo = true; canRedo = redoStack.isNotEmpty()
 }
 /** Restore a recorded checkpoint's title, boxes, connectors and strokes, then mark the ink
  * bounds dirty, clamp the ink counters, forget unreadable ink that is no longer on the page,
  * reset the focused selection and save. */
 private fun applySnapshot(snap: EditSnapshot) {
  title = snap.title
  boxes.clear(); boxes.addAll(snap.boxes)
  connectors.clear(); connectors.addAll(snap.connectors)
  inkStrokes.clear(); inkStrokes.addAll(snap.strokes)
  inkBoundsDirty = true
  // Keeps the preserved count within the restored list. With 10 preserved and 6 strokes restored,
  // it drops to 6.
  inkPreservedCount = minOf(inkPreservedCount, inkStrokes.size)
  // A start index past the end of the restored strokes no longer points anywhere, so it falls back
  // to unset.
  if (monitorStartCount > inkStrokes.size) monitorStartCount = -1
  // Collects unreadable strokes that are absent from the restored list.
  val gone = unreadableInk.flatten().filterNot { inkStrokes.contains(it) }
  forgetUnreadable(gone.toSet())
  userHasEdited = true
  focusedBoxSelection = TextFieldValue("")
  saveNow()
 }

 /** Keyboard-formatting intents for the active text field (see [FormatRequest]). */
 private val formatRequests_ = MutableSharedFlow<FormatRequest>(extraBufferCapacity = 4)
 val formatRequests: SharedFlow<FormatRequest> = formatRequests_.asSharedFlow()
 /** Page ids to navigate to. */
 private val navigateToPage_ = MutableSharedFlow<String>(extraBufferCapacity = 4)
 val navigateToPage: Flow<String> = navigateToPage_.asSharedFlow()
 /** One-line messages for the user. */
 private val messageEvents_ = MutableSharedFlow<String>()
 val messageEvents: Flow<String> = messageEvents_.asSharedFlow()

 internal var loaded by mutableStateOf(false)
 /** False until the note has loaded. */
 val isLoaded: Boolean
  get() = loaded
 /** True once the user has edited the page. */
 internal var userHasEdited = false

 var writingMode by mutableStateOf<WritingMode?>(null)
 internal set

 /** How many strokes at the start of [inkStrokes] are kept as they are. */
 internal var inkPreservedCount = 0

 /** User toggle to let the finger draw like a pen. */
 var fingerDraw by mutableStateOf(false)
 private set
 fun toggleFingerDraw() { fingerDraw = !fingerDraw }

 var enhanceStyle by mutableStateOf<EnhanceStyle?>(null)
 internal set
 private var enhanceRevision by mutableStateOf(0)

 /** How AI results are applied to the note; null when unset. */
 var aiApplyMode by mutableStateOf<AiApplyMode?>(null)
 internal set
 /** Proposed rewrites awaiting review, keyed by box id. */
 val pendingBoxSuggestions = mutableStateMapOf<String, BoxSuggestion>()
 /** Label for the pending AI rewrites, or null when there are none. */
 val aiSuggestionLabel: String?
 get() = pendingBoxSuggestions.size.takeIf { it > 0 }
 ?.let { if (it == 1) "AI rewrite ready" else "AI rewrites ready ($it)" }

 /** Stroke index the ink monitor starts from; -1 when unset. */
 private var monitorStartCount = -1

 /** Groups of ink strokes that could not be read. */
 private val unreadableInk = mutableStateListOf<List<InkStroke>>()
}
