package com.tordetia.app.ui.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tordetia.app.TordetiaApp
import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.AiMarkdown
import com.tordetia.app.data.AttachmentPlacement
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.Embed
import com.tordetia.app.data.EmbedKind
import com.tordetia.app.data.EnhanceStyle
import com.tordetia.app.data.FormatAction
import com.tordetia.app.data.FormatRequest
import com.tordetia.app.data.MinimizedShape
import com.tordetia.app.data.RichText
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.memory.MemoryRepository
import com.tordetia.app.data.patchWikiFragment
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.AppSettings
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.data.styleAt
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ink.HandwritingRecognizer
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.ink.InkWord
import com.tordetia.app.ink.InkWords
import com.tordetia.app.platform.PenAvailability
import com.tordetia.app.util.AlignGuides
import com.tordetia.app.util.CAMERA_MAX_SCALE
import com.tordetia.app.util.CAMERA_MIN_SCALE
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.ConnectorPreview
import com.tordetia.app.util.GridMath
import com.tordetia.app.util.MemoryText
import com.tordetia.app.util.PageLayout
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.cancelAndJoin
/** Editor state for a single page: its canvas boxes, connectors, ink, tags and backlinks. */
@OptIn(kotlinx.coroutines.FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class EditorViewModel(
    internal val repo: NoteRepository,
    internal val settingsRepository: SettingsRepository,
    aiProvider: AiProvider,
    memory: MemoryRepository,
    internal val pageId: String,
    internal val appScope: CoroutineScope,
    internal val pen: PenAvailability?,
    private val entitlements: Entitlements?,
) : ViewModel() {
    private val memoryRepository: MemoryRepository = memory

    /**
     * Volatile so a write from one thread is seen by reads on another.
     */
    @Volatile
    internal var aiAnswered: Boolean = false

    /**
     * Wraps the injected provider. With no entitlements each call goes straight through; otherwise
     * it runs inside observeAiCall, sized by the text's character count.
     */
    internal val aiProvider: AiProvider =
        object : AiProvider {
            override suspend fun elevate(
                text: String,
                systemPrompt: String,
                model: String?,
                maxOutputTokens: Int?,
            ): Result<String> =
                if (entitlements == null) {
                    aiProvider.elevate(text, systemPrompt, model, maxOutputTokens)
                } else {
                    observeAiCall(entitlements, this@EditorViewModel, text.length.toLong()) {
                        aiProvider.elevate(text, systemPrompt, model, maxOutputTokens)
                    }
                }
        }

    /**
     * Starts as null until the repository emits. WhileSubscribed(5_000) keeps the query alive for
     * five seconds after the last collector leaves, so a brief resubscribe does not restart it.
     */
    val page: StateFlow<Page?> =
        repo.observePage(pageId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * With no pen source, pen input counts as available.
     */
    private val penAvailable: StateFlow<Boolean> =
        pen?.available ?: MutableStateFlow(true)

    /**
     * Tag names are re-read on every page emission, not on tag changes alone; a null page gives an
     * empty list.
     */
    val pageTags: StateFlow<List<String>> =
        page
            .map { p -> splitTags(p?.tags ?: "") }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * WhileSubscribed(5_000) keeps the query alive for five seconds after the last collector
     * leaves, so a brief UI teardown does not restart it.
     */
    val backlinks: StateFlow<List<Page>> =
        repo
            .observeBacklinks(pageId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null section ids are dropped and repeats filtered, so the section query restarts only when
     * the id really changes; flatMapLatest cancels the previous one.
     */
    val pagesInSection: StateFlow<List<Page>> =
        page
            .map { it?.sectionId }
            .filterNotNull()
            .distinctUntilChanged()
            .flatMapLatest { sectionId -> repo.observePages(sectionId) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val section: StateFlow<Section?> =
        page
            .map { it?.sectionId }
            .filterNotNull()
            .distinctUntilChanged()
            .flatMapLatest { sectionId -> repo.observeSection(sectionId) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Follows the section flow, so the notebook lookup only starts once a section with a notebook
     * id has been seen.
     */
    val notebook: StateFlow<Notebook?> =
        section
            .map { it?.notebookId }
            .filterNotNull()
            .distinctUntilChanged()
            .flatMapLatest { nbId -> repo.observeNotebook(nbId) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Null until the settings repository emits for the first time.
     */
    val settings: StateFlow<AppSettings?> =
        settingsRepository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The page title. */
    var title by mutableStateOf("")
    val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()

    /** Relationship arrows between boxes. */
    val connectors: SnapshotStateList<CanvasConnector> = mutableStateListOf()

    /** The pen-ink strokes living on the canvas. */
    val inkStrokes: SnapshotStateList<InkStroke> = mutableStateListOf()

    /** The text box currently open for editing, if any. Not persisted. */
    var focusedBoxId by mutableStateOf<String?>(null)
        /**
         * The UI reads these transient values, and only the view model changes them.
         */
        private set

    // Transient concept-map affordances (not persisted).
    var selectedConnectorId by mutableStateOf<String?>(null)
        private set

    /** The box the Connect tool started a drag from. */
    var connectSourceBoxId by mutableStateOf<String?>(null)
        private set
    var connectorPreview by mutableStateOf<ConnectorPreview?>(null)
        private set
    // Live alignment feedback while dragging.
    var alignGuides by mutableStateOf<AlignGuides?>(null)
        private set

    // Camera transform for the canvas.
    val camera: MutableState<CanvasCamera> = mutableStateOf(CanvasCamera())
    /** Viewport width in px, reported by the canvas layout. 0 until the first layout pass. */
    var viewportWidth: Float = 0f
    private var cameraFitted: Boolean = false

    // Cached ink bounds, recomputed when dirty.
    private var inkBoundsCache: FloatArray? = null
    /**
     * Starts true because the cache starts null, so the first read computes bounds.
     */
    internal var inkBoundsDirty: Boolean = true

    // Erase tool: true while erasing, false while drawing.
    var eraserMode by mutableStateOf(false)
        private set
    // Eraser position shown while erasing.
    var eraserCursor by mutableStateOf<Offset?>(null)
        private set
    // Feedback shown while a box is dragged.
    var boxDragGuide by mutableStateOf<BoxDragGuide?>(null)
        private set

    /**
     * Plain fields, not snapshot state, because only the view model reads them during a gesture.
     */
    private var movingBoxId: String? = null
    private var moveUndoPushed: Boolean = false
    private var resizeUndoPushed: Boolean = false

    var focusedBoxSelection by mutableStateOf(TextFieldValue(""))
        private set
    // true = render the Markdown preview.
    var markdownPreview by mutableStateOf(false)
        private set

    // Edit history
    private val undoStack: ArrayDeque<EditSnapshot> = ArrayDeque()
    private val redoStack: ArrayDeque<EditSnapshot> = ArrayDeque()
    /**
     * The undo and redo deques are not snapshot state, so these flags must be updated with every
     * push or pop, or the UI buttons go stale.
     */
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set
    private var lastHistoryPushAt: Long = 0L

    /**
     * Replay is zero, so a request emitted while nothing collects is lost. The one-slot buffer
     * lets tryEmit succeed once without a waiting collector, and a second unconsumed request is
     * refused.
     */
    private val _formatRequests: MutableSharedFlow<FormatRequest> = MutableSharedFlow(extraBufferCapacity = 1)
    val formatRequests: SharedFlow<FormatRequest> = _formatRequests.asSharedFlow()

    /**
     * A buffered Channel, unlike the SharedFlow above, holds navigation targets while no collector
     * is active. Through receiveAsFlow each target goes to exactly one collector.
     */
    private val navigationEvents: Channel<String> = Channel(Channel.BUFFERED)
    val navigateToPage: Flow<String> = navigationEvents.receiveAsFlow()

    /**
     * Messages use the same one-collector, buffered delivery as navigation events, so a message
     * sent before the UI collects is still shown once.
     */
    private val messages: Channel<String> = Channel(Channel.BUFFERED)
    val messageEvents: Flow<String> = messages.receiveAsFlow()

    private var lastRejectedTitle: String? = null

    /** False until the page has been loaded; autosave waits for it. */
    var loaded by mutableStateOf(false)
        internal set
 /** False until the note has loaded. */
 val isLoaded: Boolean
  get() = loaded

    // Autosave bookkeeping
    internal var lastSyncedBody: String? = null
    internal var lastSyncedTitle: String? = null
    internal var baselineKey: AutosaveKey? = null
    internal var userHasEdited: Boolean = false
    /** The running autosave job. */
    private var autosaveJob: Job? = null
    private var elevateJob: Job? = null
    /**
     * Keeps ids in insertion order and drops duplicates, so marking the same box twice queues it
     * once.
     */
    private val pendingBoxIds: LinkedHashSet<String> = LinkedHashSet()
    /**
     * A plain map, not snapshot state, so writes here do not trigger recomposition.
     */
    internal val elevatedBoxText: MutableMap<String, String> = mutableMapOf()

    /** Non-blank titles of all pages. Loaded once. */
    val pageTitles: SnapshotStateList<String> = mutableStateListOf()

    /** Freeform writing mode; null when none is active. */
    var writingMode by mutableStateOf<WritingMode?>(null)
        internal set
    internal var inkPreservedCount: Int = 0
    /** Whether finger input draws. */
    var fingerDraw by mutableStateOf(false)
        private set
    var enhanceStyle by mutableStateOf<EnhanceStyle?>(null)
        internal set
    // Revision counter observed together with the note text.
    var enhanceRevision by mutableStateOf(0)
        private set
    /** Where the next Enhance result is applied; null until chosen. */
    var aiApplyMode by mutableStateOf<AiApplyMode?>(null)
        internal set

    /** Pending AI suggestions keyed by box id. */
    val pendingBoxSuggestions: SnapshotStateMap<String, BoxSuggestion> = mutableStateMapOf()
 /** Label for the pending AI rewrites, or null when there are none. */
 val aiSuggestionLabel: String?
 get() = pendingBoxSuggestions.size.takeIf { it > 0 }
 ?.let { if (it == 1) "AI rewrite ready" else "AI rewrites ready ($it)" }

    private var lastCanvasTapAt: Long = 0L
    /** Position of the last canvas tap. */
    private var lastCanvasTap: Offset = Offset.Zero

    /** The structured document box's id; null when there is none. */
    var documentBoxId by mutableStateOf<String?>(null)
        private set
    /** Typing style applied to the document. */
    var docTypingStyle by mutableStateOf<TextSpan?>(null)
        private set
    /**
     * Shares the ink palette, so adding a colour to INK_COLORS also adds a border choice.
     */
    val boxBorderChoices: List<String> = INK_COLORS
    /** Which filled box is showing its semi-open overlay, if any. */
    var semiOpenBoxId by mutableStateOf<String?>(null)
        private set

    private var dragBoxId: String? = null
    /** Anchor of the current drag. */
    private var dragAnchor: Offset = Offset.Zero

    /**
     * Setting a value equal to the current state emits nothing.
     */
    private val _autoLinkState: MutableStateFlow<AutoLinkState> = MutableStateFlow(AutoLinkState.Idle)
    val autoLinkState: StateFlow<AutoLinkState> = _autoLinkState.asStateFlow()

    // Follow-up / study session
    var followUpBusy by mutableStateOf<FollowUpKind?>(null)
        private set
    var followUpProgress by mutableStateOf<String?>(null)
        private set
    var studyReport by mutableStateOf<StudyEditReport?>(null)
        private set
    private var followUpJob: Job? = null
    var followUpStopping by mutableStateOf(false)
        private set
    private var studyEndText: String? = null

    // Page chat
    internal val _chatMessages: MutableStateFlow<List<ChatMessage>> = MutableStateFlow(emptyList())
    /**
     * Read-only view of the internal flow. StateFlow compares by equality, so assigning a list
     * equal to the current one emits nothing.
     */
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()
    var chatBusy by mutableStateOf(false)
        private set

    // Handwriting recognition
    internal val recognizer: HandwritingRecognizer = HandwritingRecognizer()
    var inkRunning by mutableStateOf(false)
        private set
    var inkStatus by mutableStateOf<String?>(null)
        private set
    var activeHandwritingBoxId by mutableStateOf<String?>(null)
        private set
    private var inkBatchActive: Boolean = false
    private var inkPipelineJob: Job? = null
    private var monitorStartCount: Int = -1

    /** Stroke groups the recognizer could not read. */
    val unreadableInk: SnapshotStateList<List<InkStroke>> = mutableStateListOf()

    // Ink tool settings
    private var activeInkColorHex: String? = null
    var inkTool by mutableStateOf(InkTool.PEN)
        private set
    /**
     * Null until a colour is picked; the toolbar then shows the first palette entry as chosen.
     */
    var inkColorHex by mutableStateOf<String?>(null)
        private set
    /**
     * Defaults to the thinnest width, 2.0 dp. The highlighter width, 22.0 dp, is not in
     * PEN_WIDTHS.
     */
    var inkWidthDp by mutableStateOf(PEN_WIDTHS[0])
        private set

    // --- Drawing tools ---
    enum class InkTool { PEN, HIGHLIGHTER, ERASER, LASSO }

    data class BoxDragGuide(val x: Float, val y: Float, val width: Float, val height: Float)

    private data class EditSnapshot(
        val title: String,
        val boxes: List<CanvasBox>,
        val connectors: List<CanvasConnector>,
        val strokes: List<InkStroke> = emptyList(),
    )

    private data class StudyTarget(
        val boxId: String,
        val snapshot: String,
        val start: Int,
        val end: Int,
    )

    init {
        // Runs in appScope, so loading can outlive this view model. A failed read leaves the list
        // empty; blank titles are dropped.
        appScope.launch {
            val titles = runCatching { repo.getAllPageTitles() }.getOrDefault(emptyList())
            titles.filter { it.isNotBlank() }.forEach { title -> pageTitles.add(title) }
        }

        // Keep the title and canvas in step with the stored page.
        viewModelScope.launch {
            page.collect(EditorViewModelPageCollector(this@EditorViewModel))
        }

        // First suspends until loaded turns true, so nothing is saved before the page content is
        // in place.
        autosaveJob =
            viewModelScope.launch {
                // Wait for the page to load before autosaving.
                snapshotFlow { loaded }.first { it }
                // collectLatest cancels an autosave still running when the key changes again;
                // loaded is checked again because it can change after the first wait.
                snapshotFlow { autosaveKey() }.collectLatest { autosaveAfterDelay(it) }
            }

        viewModelScope.launch {
            // Pairing the text with enhanceRevision lets a revision bump force a refresh even when
            // the text is unchanged. collectLatest keeps only the newest change, so the quiet
            // rewrite runs 5 s after the last one.
            snapshotFlow { currentNoteText() to enhanceRevision }.collectLatest { autoElevateAfterDelay(it) }
        }
    }

    /** Run one AI action through the entitlement gate. Returns true if it ran, false if
     *  the gate refused it. If the action never answered, the gate is released again. */
    private suspend fun aiAction(block: suspend () -> Unit): Boolean {
        // Without entitlements the block runs ungated and always counts as having run, with no
        // gate bookkeeping.
        val gate = entitlements ?: run { block(); return true }
        if (!gate.beginAiAction()) return false
        // Reset before each run, so an answer from an earlier action can't stop this one's gate
        // from being released.
        aiAnswered = false
        try {
            block()
        } finally {
            // On cancellation (a superseded job) this suspends, which would throw
            // CancellationException over the pending cancel — run the bookkeeping shielded.
            if (!aiAnswered) withContext(NonCancellable) { gate.refundAiAction() }
        }
        return true
    }

    /** Start a connector preview from the center of the given box, if it exists. */
    fun beginConnectorPreview(boxId: String) {
        val box = boxes.firstOrNull { it.id == boxId } ?: return
        connectorPreview = ConnectorPreview(boxId, ConnectorGeometry.center(box))
    }

    /** Move the free end of the connector preview to a world point. */
    fun updateConnectorPreview(world: Offset) {
        val p = connectorPreview ?: return
        // State is written only when the point moved, so repeated identical moves cause no
        // recomposition.
        if (p.toWorld != world) {
            connectorPreview = ConnectorPreview(p.fromBoxId, world)
        }
    }

    /** End the connector preview; dropping it on another existing box adds a connector. */
    fun endConnectorPreview(toBoxId: String?) {
        val preview = connectorPreview ?: return
        // Cleared first, so every end clears the preview, even a drop on nothing or on the source
        // box.
        connectorPreview = null
        // A drop on the source box or on an id no longer in boxes adds nothing. An existing
        // connector between the same pair doesn't stop a new one.
        if (toBoxId != null && toBoxId != preview.fromBoxId && boxes.any { it.id == toBoxId }) {
            // Snapshot taken before the add, so undo removes this connector.
            pushUndo(false)
            connectors.add(CanvasConnector(fromBoxId = preview.fromBoxId, toBoxId = toBoxId))
            userHasEdited = true
        }
    }

    // ---- Viewport camera --------------------------------------------
    /** The viewport camera: a world→screen affine (see [CanvasCamera]). */
    fun setCamera(camera: CanvasCamera) { this.camera.value = camera }

    /** One-finger pan: the camera follows the drag 1:1. */
    fun panCameraBy(dxPx: Float, dyPx: Float) {
        val c = camera.value
        setCamera(c.copy(offsetX = c.offsetX + dxPx, offsetY = c.offsetY + dyPx))
    }

    /** Pinch zoom about a focal point (screen px): the world point under the
     *  fingers stays under them while the combined pan+zoom moves it. */
    fun zoomCameraAt(screen: Offset, factor: Float) {
        val c = camera.value
        val world = c.toWorld(screen)
        // Scale stays within 0.05 to 8. Each offset solves screen = world * newScale + offset,
        // which pins the focal world point. Example: scale 1, offset 0, focus x 100, factor 2
        // gives offsetX = 100 - 200 = -100, and world 100 maps back to 100.
        val newScale = (c.scale * factor).coerceIn(CAMERA_MIN_SCALE, CAMERA_MAX_SCALE)
        setCamera(c.copy(
            offsetX = screen.x - world.x * newScale,
            offsetY = screen.y - world.y * newScale,
            scale = newScale,
        ))
    }

    /** Re-centre: fit-to-width, page horizontally centred, top at the breathing
     *  margin, derived for the live viewport width. */
    fun recenterCamera() {
        val vw = viewportWidth
        if (vw <= 0f) return
        val scale = (vw / PageLayout.WIDTH).coerceIn(CAMERA_MIN_SCALE, CAMERA_MAX_SCALE)
        // Without clamping, 840 * scale equals vw and the x offset is 0. Example: vw 10000 would
        // give about 11.9, clamped to 8, so offsetX = (10000 - 6720) / 2 = 1640.
        setCamera(CanvasCamera((vw - PageLayout.WIDTH * scale) / 2f, 24f, scale))
    }

    /** Fit the page width once per mount, and only while the camera is still the default. */
    fun fitCameraToPage(viewportW: Float) {
        // A zero width is ignored without marking, so the first real layout pass is the one that
        // fits.
        if (cameraFitted || viewportW <= 0f) return
        // Marked before the default check, so a non-default camera on the first usable width ends
        // fitting for this mount and it is never retried.
        cameraFitted = true
        if (camera.value != CanvasCamera()) return
        val scale = (viewportW / PageLayout.WIDTH).coerceIn(CAMERA_MIN_SCALE, CAMERA_MAX_SCALE)
        camera.value = CanvasCamera((viewportW - PageLayout.WIDTH * scale) / 2f, 24f, scale)
    }

    /** Bounds of all ink strokes, recomputed only when marked dirty. */
    private fun inkBounds(): FloatArray? {
        if (inkBoundsDirty) {
            // Cleared before recomputing; the cache then stands until something sets the flag
            // again.
            inkBoundsDirty = false
            inkBoundsCache = if (inkStrokes.isEmpty()) {
                // An empty stroke list gives null rather than a box.
                null
            } else {
                var minX = Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                // Float.MIN_VALUE is the smallest positive float, so the lowest start for a
                // maximum is -Float.MAX_VALUE.
                var maxX = -Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE
                // If no stroke has any points, the sentinels remain and the result has minX >
                // maxX.
                for (stroke in inkStrokes) {
                    for (p in stroke.points) {
                        if (p.x < minX) minX = p.x
                        if (p.y < minY) minY = p.y
                        if (p.x > maxX) maxX = p.x
                        if (p.y > maxY) maxY = p.y
                    }
                }
                floatArrayOf(minX, minY, maxX, maxY)
            }
        }
        return inkBoundsCache
    }

 fun toggleEraserMode() { eraserMode = !eraserMode; if (eraserMode) { endHandwriting(); inkStatus = null } else eraserCursor = null }
 fun toggleMarkdownPreview() { markdownPreview = !markdownPreview }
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
   if (undoStack.size > HISTORY_LIMIT) undoStack.removeFirst()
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
 fun toggleFingerDraw() { fingerDraw = !fingerDraw }

    // ---- AI note actions ---------------------------------------------------------------------

    /**
     * Switch the per-page AI apply mode. Idempotent (re-selecting the current mode does nothing).
     * The choice persists to the page row AND becomes the last-used default for new notes. A pending
     * batch (if any) is left untouched.
     */
    fun changeAiApplyMode(mode: AiApplyMode) {
        if (aiApplyMode == mode) return
        aiApplyMode = mode
        appScope.launch {
            // Separate runCatching blocks let the last-used default still be saved when the page
            // write fails.
            runCatching { repo.setPageAiApplyMode(pageId, mode.name) }
            runCatching { settingsRepository.saveLastAiApplyMode(mode.name) }
        }
    }

    /** Accept all staged box suggestions: write each elevated plain text onto its box (→ spans). */
    fun applyAiSuggestions() {
        // Copy before clearing so the loop reads a stable set while the staged map (and its UI)
        // empties at once, even for entries that get skipped.
        val staged = pendingBoxSuggestions.toMap()
        pendingBoxSuggestions.clear()
        for ((boxId, s) in staged) {
            val cur = boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText()
            // Skip if the box was deleted or its text drifted since capture.
            if (cur != s.snapshot) continue
            // Restore the suggestion's full formatting. Rich boxes stage spans;
            // the plain-text path falls back to the span-less replace.
            if (s.spans != null) replaceBoxSpansQuietly(boxId, s.spans) else replaceBoxTextQuietly(boxId, s.text)
            // Records the applied text so the box shows the accepted suggestion.
            elevatedBoxText[boxId] = s.text
        }
    }

    /** Reject all staged box suggestions: clear them and show each box's reverted (snapshot) text. */
    fun dismissAiSuggestions() {
        // Read the staged entries before clearing, since each box's snapshot text comes from them.
        for ((boxId, s) in pendingBoxSuggestions) elevatedBoxText[boxId] = s.snapshot
        pendingBoxSuggestions.clear()
    }

    /**
     * Switch the page's enhance style. Idempotent (re-selecting the current style does nothing).
     * Clears [elevatedBoxText], queues every non-embed box that has text for the new style and bumps
     * the enhance revision. Persists the choice (page row + last-used default).
     */
    fun changeEnhanceStyle(style: EnhanceStyle) {
        if (enhanceStyle == style) return
        enhanceStyle = style
        elevatedBoxText.clear()
        // Queue every text box for the new style and bump the revision.
        boxes.filter { it.embed == null && it.spans.toPlainText().isNotBlank() }
            .forEach { pendingBoxIds.add(it.id) }
        // Bump only after queueing so the new revision covers every queued box.
        enhanceRevision += 1
        appScope.launch {
            runCatching { repo.setPageEnhanceMode(pageId, style.serialize()) }
            runCatching { settingsRepository.saveLastEnhanceMode(style.serialize()) }
        }
    }

    // ---- Tap handlers -------------------------------------------------------------------------

    /**
     * Empty-canvas tap. A fast double tap (within 300 ms and 24 px) creates a text box and starts
     * handwriting in it; a single tap is only recorded.
     */
    fun tapEmptyCanvas(x: Float, y: Float, defaultW: Float, defaultH: Float) {
        val now = System.currentTimeMillis()
        val p = Offset(x, y)
        // Both limits must hold: under 300 ms apart and no more than 24 px away. A tap 10 px off
        // after 200 ms counts; one 30 px off does not.
        val isDouble = now - lastCanvasTapAt < CANVAS_TAP_WINDOW_MS && (p - lastCanvasTap).getDistance() <= CANVAS_TAP_SLOP_PX
        if (isDouble) {
            // Reset to 0 so a third quick tap starts a new pair instead of making another box.
            lastCanvasTapAt = 0L
            val id = addBox(x, y, defaultW, defaultH)
            beginHandwriting(id)
        } else {
            // Record the tap so a fast pair can later create a box.
            lastCanvasTapAt = now
            lastCanvasTap = p
        }
    }

    /** Create a new page in the same section as the current one, then hand its
     *  id to [onCreated] to switch to it. If a page with this title already
     *  exists in the section, appends " 2", " 3", … until it fits. [write] only
     *  counts when a pen is available. */
    fun createSiblingPage(title: String, write: Boolean = false, onCreated: (String) -> Unit): Job =
        viewModelScope.launch {
            // Without a section from either source, no page is created and onCreated is never
            // called.
            val sectionId = section.value?.id ?: page.value?.sectionId ?: return@launch
            val base = title.trim().ifEmpty { "Untitled" }
            val writing = write && penAvailable.value
            // Pick the opening mode from the pen choice, the last used mode and
            // the auto-elevate setting.
            val modeName = WritingMode.forNewPage(
                writing,
                settingsRepository.lastWritingMode.first(),
                settingsRepository.settings.first().autoElevate,
            ).name
            // Try up to 100 distinct names, skipping any the section already uses.
            repeat(100) { i ->
                val name = if (i == 0) base else "$base ${i + 1}"
                // The names tried are "Notes", "Notes 2" and so on up to "Notes 100". If all of
                // them are taken, onCreated is never called.
                try {
                    onCreated(repo.createPage(sectionId, name, writingMode = modeName))
                    return@launch
                } catch (e: NoteRepository.DuplicatePageTitleException) {
                    // name taken — try the next numbered variant
                }
            }
        }

    // --- Document box: one rich-text box per page holding the note ---
    /** The document box's rich-text model, or empty when none. */
    val documentSpans: List<TextSpan>
        get() = boxes.firstOrNull { it.id == documentBoxId }?.spans ?: emptyList()

    // --- Document consolidation ---
    /**
     * Merge every text box (one without an embed) on the page into the first
     * one, so the page is one continuous document. Boxes with an embed are left
     * alone. Idempotent once a page has a single text box.
     */
    fun prepareDocument() {
        // Does nothing before the page is loaded, because the merge below ends in a save and would
        // store whatever boxes were present at that moment.
        if (!loaded) return
        // Sorting by y and then x makes the top-most box, with the left-most winning ties, the one
        // that is kept.
        val texts = boxes.filter { it.embed == null }.sortedWith(
            compareBy({ it.y }, { it.x }),
        )
        if (texts.isEmpty()) { documentBoxId = null; return }
        if (texts.size == 1) {
            documentBoxId = texts[0].id
            return
        }

        val keep = texts.first()
        val mergedSpans = mutableListOf<TextSpan>()
        val combinedText = StringBuilder()
        var anyPending = false
        texts.forEachIndexed { i, b ->
            if (i > 0) {
                // The separator takes the style at the end of the text merged so far.
                val pos = mergedSpans.sumOf { it.text.length }
                // With spans "ab" and "cd" merged so far, pos is 4, and the newline copies the
                // style found at offset 4.
                mergedSpans.add(RichText.styleAt(mergedSpans, pos).copy(text = "\n"))
                combinedText.append('\n')
            }
            mergedSpans.addAll(b.spans)
            // Uses the box's stored elevated text when it has one and falls back to the plain text
            // of its spans otherwise.
            combinedText.append(elevatedBoxText[b.id] ?: b.spans.toPlainText())
            if (b.id in pendingBoxIds) anyPending = true
        }
        val removed = texts.drop(1).map { it.id }.toSet()
        // This index is taken before removeAll and is only valid until other boxes are removed, so
        // the assignment on the next lines must stay ahead of removeAll.
        val keepIndex = boxes.indexOfFirst { it.id == keep.id }
        val normalized = RichText.normalize(mergedSpans)
        // The kept box always ends up with at least one span, even when normalize returns an empty
        // list.
        boxes[keepIndex] = keep.copy(spans = normalized.ifEmpty { listOf(TextSpan("")) })
        boxes.removeAll { it.id in removed }
        // Connectors touching a merged-away box are dropped so that none point at a missing box.
        connectors.removeAll { it.fromBoxId in removed || it.toBoxId in removed }
        removed.forEach {
            pendingBoxIds.remove(it)
            elevatedBoxText.remove(it)
            pendingBoxSuggestions.remove(it)
        }
        elevatedBoxText[keep.id] = combinedText.toString()
        // If any merged box was pending, the pending state passes to the kept box.
        if (anyPending) pendingBoxIds.add(keep.id)
        // Focus on a removed box moves to the kept box, with the cursor placed at the start.
        if (focusedBoxId in removed) {
            focusedBoxId = keep.id
            focusedBoxSelection = TextFieldValue(
                annotatedString = boxes[keepIndex].spans.toAnnotatedString(),
                selection = TextRange(0),
            )
        }
        if (activeHandwritingBoxId in removed) activeHandwritingBoxId = null
        if (connectSourceBoxId in removed) connectSourceBoxId = null
        documentBoxId = keep.id
        userHasEdited = true
        saveNow()
    }

    /** Create an empty box and make it the document box. */
    private fun createDocumentBox(): String {
        val newId = addBox(x = PageLayout.CONTENT_X, y = PageLayout.TOP_MARGIN, w = PageLayout.CONTENT_WIDTH, h = 64f)
        documentBoxId = newId
        return newId
    }

    /** The document's selection clamped to its text length while the document
     *  box is focused; otherwise a cursor at the end of the text. */
    private fun documentSelection(): TextRange {
        val len = documentSpans.sumOf { it.text.length }
        val id = documentBoxId
        if (id != null && focusedBoxId == id) {
            val sel = focusedBoxSelection.selection
            // With a length of 5, a selection of 3..9 becomes 3..5.
            return TextRange(sel.start.coerceIn(0, len), sel.end.coerceIn(0, len))
        }
        return TextRange(len)
    }

    fun editDocument(value: TextFieldValue) {
        // With no document box yet, empty input creates nothing. The first non-empty edit creates
        // the box.
        val id = documentBoxId ?: run {
            if (value.text.isEmpty()) return
            createDocumentBox()
        }
        val index = boxes.indexOfFirst { it.id == id }
        if (index < 0) return
        val current = boxes[index].spans
        val cur = current.toPlainText()
        var newSpans = current
        if (value.text != cur) {
            // Text changed: the pending typing style applies to the inserted text and is
            // consumed here.
            val caret = if (value.selection.collapsed) value.selection.start else null
            newSpans = RichText.applyEdit(current, value.text, caret = caret, typingStyle = docTypingStyle)
            pushUndo(coalesce = true)
            boxes[index] = boxes[index].copy(spans = newSpans)
            userHasEdited = true
            pendingBoxIds.add(id)
            docTypingStyle = null
        } else if (focusedBoxId == id && value.selection != focusedBoxSelection.selection) {
            // Caret or range moved (arrows, Home/End, click): release the typing format,
            // the next typed run picks up the style at the new caret.
            docTypingStyle = null
        }
        focusedBoxId = id
        // The value is rebuilt from the spans so the field shows the styled text, not the plain
        // text it reported.
        focusedBoxSelection = TextFieldValue(newSpans.toAnnotatedString(), value.selection, value.composition)
    }

    /** Places the caret in the document box at [offset], clamped to its text. */
    fun placeDocumentCaret(offset: Int) {
        val id = documentBoxId ?: return
        val spans = documentSpans
        focusedBoxId = id
        val annotated = spans.toAnnotatedString()
        // The total length bounds the clamp. With spans "ab" and "cde", end is 5, so offset 9
        // becomes 5 and -2 becomes 0.
        val end = spans.sumOf { it.text.length }
        focusedBoxSelection = TextFieldValue(annotated, TextRange(offset.coerceIn(0, end)))
        docTypingStyle = null
    }

    fun onDocumentFocused() {
        val id = documentBoxId ?: return
        if (focusedBoxId != id) focusedBoxId = id
    }

    /** Style shown for the document's current selection or caret. */
    val documentStyle: DocStyleState
        get() {
            val spans = documentSpans
            val range = documentSelection()
            // The selection can be reversed when dragged backwards, so start and end are ordered
            // first.
            val s = minOf(range.start, range.end)
            val e = maxOf(range.start, range.end)
            // While a typing style is staged, the range is ignored, so the toolbar shows the
            // staged style.
            val ranged = e > s && docTypingStyle == null
            // The pending typing style wins; otherwise the style at the caret, or of the
            // selection's first character.
            val probe = docTypingStyle ?: if (ranged) RichText.styleAt(spans, s + 1) else RichText.styleAt(spans, s)
            // A toggle reads on for a range only if every span in it has it.
            fun on(p: (TextSpan) -> Boolean): Boolean {
                if (!ranged) return p(probe)
                var pos = 0
                for (span in spans) {
                    val spanEnd = pos + span.text.length
                    // A span counts if it overlaps [s, e) by at least one character; spans wholly
                    // before or after the range are not checked.
                    if (spanEnd > s && pos < e && !p(span)) return false
                    pos = spanEnd
                }
                return true
            }
            return DocStyleState(
                bold = on { it.bold }, italic = on { it.italic },
                underline = on { it.underline }, strikethrough = on { it.strikethrough },
                colorHex = probe.colorHex, highlightHex = probe.highlightHex,
                fontFamily = probe.fontFamily, fontSizeSp = probe.fontSizeSp
            )
        }

    /**
     * Applies [action] to the selected document text as one undoable step. With an empty
     * selection the style is staged in [docTypingStyle] for the next typed text.
     */
    fun formatDocument(action: DocFormat) {
        val spans = documentSpans
        val range = documentSelection()
        val s = minOf(range.start, range.end)
        val e = maxOf(range.start, range.end)
        // Without a document box there is nothing to restyle, so the style is only staged.
        val ranged = e > s && documentBoxId != null
        val base = docTypingStyle ?: RichText.styleAt(spans, s)
        // A toggle turns on unless the whole range (or the caret style) already has it.
        fun turnOn(p: (TextSpan) -> Boolean): Boolean {
            if (!ranged) return !p(base)
            var pos = 0
            for (span in spans) {
                val spanEnd = pos + span.text.length
                if (spanEnd > s && pos < e && !p(span)) return true
                pos = spanEnd
            }
            return false
        }
        val transform: (TextSpan) -> TextSpan = when (action) {
            // The direction is decided once for the whole range, so mixed text is unified. With
            // one bold and one plain span selected, turnOn is true and both become bold.
            DocFormat.Bold -> turnOn { it.bold }.let { on -> { sp: TextSpan -> sp.copy(bold = on) } }
            DocFormat.Italic -> turnOn { it.italic }.let { on -> { sp: TextSpan -> sp.copy(italic = on) } }
            DocFormat.Underline -> turnOn { it.underline }.let { on -> { sp: TextSpan -> sp.copy(underline = on) } }
            DocFormat.Strikethrough -> turnOn { it.strikethrough }.let { on -> { sp: TextSpan -> sp.copy(strikethrough = on) } }
            DocFormat.Clear -> ({ sp: TextSpan -> TextSpan(sp.text) })
            is DocFormat.TextColor -> { sp: TextSpan -> sp.copy(colorHex = action.hex) }
            is DocFormat.Highlight -> { sp: TextSpan -> sp.copy(highlightHex = action.hex) }
            is DocFormat.Font -> { sp: TextSpan -> sp.copy(fontFamily = action.name) }
            is DocFormat.Size -> { sp: TextSpan -> sp.copy(fontSizeSp = action.sp) }
        }

        val id = documentBoxId
        if (ranged && id != null) {
            // If the document box is gone, this returns before pushing undo, so no empty step is
            // recorded.
            val index = boxes.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
            // Formatting is never coalesced, so each format action is its own undo step, unlike
            // typing.
            pushUndo(coalesce = false)
            val restyled = RichText.restyle(boxes[index].spans, s, e, transform)
            boxes[index] = boxes[index].copy(spans = restyled)
            userHasEdited = true
            // The range's plain text is unchanged, so the displayed annotated string keeps
            // its selection while its styles catch up.
            focusedBoxSelection = focusedBoxSelection.copy(annotatedString = restyled.toAnnotatedString())
        } else {
            // Empty selection: the style is staged and attached to what the caret next
            // types (see editDocument).
            docTypingStyle = transform(base)
        }
    }

    /**
     * A page opens in Write mode when its stored mode is a handwriting one and either a pen
     * is available or the page already has ink.
     */
    fun opensAsWrite(page: Page): Boolean {
        // An unknown stored mode opens the page as not Write.
        val mode = WritingMode.fromStorage(page.writingMode) ?: return false
        if (!mode.handwriting) return false
        if (!penAvailable.value) {
            // Content that fails to deserialize counts as having no ink.
            val hasInk = runCatching {
                CanvasBox.deserializeContent(page.body).strokes.isNotEmpty()
            }.getOrDefault(false)
            if (!hasInk) return false
        }
        return true
    }

    /** [opensAsWrite] for the page with [pageId]. */
    suspend fun opensAsWrite(pageId: String): Boolean =
        repo.observePage(pageId).first()?.let { opensAsWrite(it) } ?: false

    fun changeWritingMode(mode: WritingMode) {
        val old = writingMode
        if (old == mode) return
        // Entering Write needs ink — a pen, or ink already on the page.
        if (mode.handwriting && old?.handwriting == false && !penAvailable.value && inkStrokes.isEmpty()) {
            return
        }
        // AI is entered only from a known non-AI mode, so the ink count is recorded only then.
        val goesAi = old != null && !old.ai && mode.ai
        if (goesAi) {
            inkPreservedCount = inkStrokes.size
        }
        disarmInkMonitor()
        if (!mode.ai) {
            elevateJob?.cancel() // Cancel a running elevation when AI mode is turned off
            pendingBoxIds.clear()
            pendingBoxSuggestions.clear()
        }
        writingMode = mode
        // Saving runs on the application scope, so it can finish after this ViewModel is cleared.
        // Each save has its own runCatching, so one failure does not skip the other.
        appScope.launch {
            runCatching { repo.setPageWritingMode(pageId, mode.name) }
            runCatching { settingsRepository.saveLastWritingMode(mode.name) }
        }
    }

    fun onTitleChange(value: String) {
        pushUndo(true)
        title = value
        userHasEdited = true
    }

    fun updateBoxSpans(boxId: String, spans: List<TextSpan>) {
        pushUndo(true)
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i >= 0) {
            boxes[i] = boxes[i].copy(spans = spans)
            userHasEdited = true
            pendingBoxIds.add(boxId)
        }
    }

    fun onSelectionChange(boxId: String, value: TextFieldValue) {
        focusedBoxId = boxId
        focusedBoxSelection = value
    }

    val hasTextSelection: Boolean
        get() {
            if (focusedBoxId == null) return false
            val tv = focusedBoxSelection
            if (tv.selection.collapsed) return false
            val txt = tv.annotatedString.text
            // A backward selection has start after end, so order the ends first. Clamp them in
            // case the selection outlasts a text edit that shortened it.
            val s = minOf(tv.selection.start, tv.selection.end).coerceIn(0, txt.length)
            val e = maxOf(tv.selection.start, tv.selection.end).coerceIn(0, txt.length)
            // A selection of only whitespace counts as no selection.
            return txt.substring(s, e).isNotBlank()
        }

    /** Focus a box without disturbing any text selection state. */
    fun onBoxFocused(boxId: String) { focusedBoxId = boxId }

    fun clearBoxFocus() {
        focusedBoxId = null
        focusedBoxSelection = TextFieldValue("")
        // Deselecting the box also drops connector selection.
        selectedConnectorId = null
    }

    fun getActiveFormatting(): FormattingState {
        if (focusedBoxId == null) return FormattingState()
        val tv = focusedBoxSelection
        if (tv.annotatedString.text.isEmpty()) return FormattingState()
        // A caret at the end of the text (pos == length) reads the style of the last character,
        // since no character sits after it. A selection reads its first character, either way.
        val pos = tv.selection.min.coerceIn(0, tv.annotatedString.text.length - 1)
        val style = styleAt(tv.annotatedString, pos)
        val deco = style.textDecoration
        val bold = style.fontWeight == FontWeight.Bold
        val italic = style.fontStyle == FontStyle.Italic
        val uline = deco?.contains(TextDecoration.Underline) == true
        val strike = deco?.contains(TextDecoration.LineThrough) == true
        // Nearly transparent or unspecified colors report null. Otherwise the result is #AARRGGBB,
        // e.g. opaque red gives "#FFFF0000". Locale.ROOT keeps the hex digits ASCII.
        val colorHex = if (style.color.alpha < 0.01f || style.color == Color.Unspecified) null
            else String.format(Locale.ROOT, "#%08X", style.color.toArgb())
        // An unspecified font size has a NaN value and is reported as null.
        val size = style.fontSize.value.takeIf { !it.isNaN() }
        return FormattingState(bold, italic, uline, strike, colorHex, size)
    }

    fun requestFormat(action: FormatAction) {
        // Without a focused box the request is dropped.
        val boxId = focusedBoxId ?: return
        _formatRequests.tryEmit(FormatRequest(boxId, action))
    }

    /** Create a new rich text canvas box at the given stage position. Returns its id. */
    fun addBox(x: Float, y: Float, w: Float, h: Float): String {
        pushUndo(false)
        val box = CanvasBox(
            x = x, y = y, width = w, height = h,
            spans = listOf(TextSpan(""))
        )
        boxes += box
        userHasEdited = true
        return box.id
    }

    /** Create an embed box from an attachment, placed below existing boxes. */
    fun addEmbedBox(placement: AttachmentPlacement) {
        pushUndo(false)
        // The embed goes 24 below the lowest bottom edge. Boxes ending at 100 and 300 give y =
        // 324; an empty canvas gives y = 24.
        val bottom = boxes.maxOfOrNull { it.y + it.height } ?: 0f
        val yPos = bottom + 24f
        val embedHeight = if (placement.kind == EmbedKind.IMAGE) 200f else 56f
        boxes += CanvasBox(
            x = 20f,
            y = yPos,
            width = 280f,
            height = embedHeight,
            spans = emptyList(),
            embed = Embed(placement.kind, placement.displayName, placement.filePath)
        )
        userHasEdited = true
        // Embeds are saved at once rather than waiting for the next save.
        saveNow()
    }

    fun removeBox(boxId: String) {
        pushUndo(false)
        boxes.removeAll { it.id == boxId }
        // Connectors touching the removed box go too, so none point to a missing id.
        connectors.removeAll { it.fromBoxId == boxId || it.toBoxId == boxId }
        if (focusedBoxId == boxId) {
            focusedBoxId = null
            focusedBoxSelection = TextFieldValue("")
        }
        // Clear every reference to the removed id so no later action targets it.
        if (activeHandwritingBoxId == boxId) activeHandwritingBoxId = null
        if (connectSourceBoxId == boxId) connectSourceBoxId = null
        pendingBoxIds.remove(boxId)
        elevatedBoxText.remove(boxId)
        pendingBoxSuggestions.remove(boxId)
        userHasEdited = true
    }

    /**
     * Record the measured size of a box. Does NOT mark the document as edited.
     */
    fun updateBoxGeometry(boxId: String, actualWidth: Float, actualHeight: Float) {
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        val b = boxes[i]
        // A minimized box keeps its fixed size; don't overwrite it with the measured size.
        if (b.minimized) return
        // Write only on a real change. This path pushes no undo and leaves userHasEdited alone, and
        // a clean page stays clean: the baseline takes the measured size, so opening a page saves
        // nothing.
        if (b.width != actualWidth || b.height != actualHeight) {
            val clean = autosaveKey() == baselineKey
            boxes[i] = b.copy(width = actualWidth, height = actualHeight)
            if (clean) baselineKey = autosaveKey()
        }
    }

    fun resizeBox(boxId: String, width: Float, height: Float) {
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        var b = boxes[i]
        if (b.width == width && b.height == height) return
        // A drag pushes one undo entry, at its first change. endBoxResize must run when the drag
        // ends, or the next drag records no undo.
        if (!resizeUndoPushed) {
            pushUndo(false)
            resizeUndoPushed = true
        }
        boxes[i] = b.copy(width = width, height = height)
    }

    fun endBoxResize() {
        // Re-arms the single undo push for the next resize.
        resizeUndoPushed = false
    }

    /** Set the border color of the focused box, or null to reset. */
    fun setBoxBorderColor(hex: String?) {
        val boxId = focusedBoxId ?: return
        pushUndo(false)
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i >= 0) {
            boxes[i] = boxes[i].copy(borderColorHex = hex)
            userHasEdited = true
        }
    }

    /** Toggle minimize on the focused box. */
    fun toggleMinimizeFocusedBox() {
        val id = focusedBoxId ?: return
        val box = boxes.firstOrNull { it.id == id } ?: return
        pushUndo(false)
        setMinimized(id, !box.minimized)
    }

    /** Expand a minimized box back to full size and focus it, undoably. */
    fun expandMinimized(boxId: String) {
        // getOrNull turns the -1 of a missing id into null.
        val box = boxes.getOrNull(boxes.indexOfFirst { it.id == boxId }) ?: return
        if (!box.minimized) return
        pushUndo(false)
        setMinimized(boxId, false)
        focusedBoxId = boxId
        semiOpenBoxId = null
    }

    /** Show the semi-open bubble for a minimized box. */
    fun openSemiOpen(boxId: String) { semiOpenBoxId = boxId }

    /** Collapse the semi-open bubble. UI-only. */
    fun closeSemiOpen() { semiOpenBoxId = null }

    fun setMinimizedShape(boxId: String, shape: MinimizedShape) {
        val i = boxes.indexOfFirst { it.id == boxId }
        val b = boxes.getOrNull(i) ?: return
        // Only minimized boxes take a shape, and an unchanged shape adds no undo entry.
        if (!b.minimized || b.minimizedShape == shape) return
        pushUndo(false)
        boxes[i] = b.copy(minimizedShape = shape)
    }

    /**
     * Shrink a box to (or expand from) a fixed tiny attachment. On minimize the current size is
     * remembered and the box becomes a compact fixed square; on expand it is restored.
     */
    private fun setMinimized(boxId: String, minimized: Boolean) {
        val i = boxes.indexOfFirst { it.id == boxId }
        val b = boxes.getOrNull(i) ?: return
        if (minimized) {
            // A box being minimized can't stay focused or semi-open.
            if (focusedBoxId == boxId) focusedBoxId = null
            if (semiOpenBoxId == boxId) semiOpenBoxId = null
        }
        // Minimizing saves the full size before shrinking to 64x64, e.g. 280x200 becomes 64x64 and
        // expands back to 280x200. With no saved size, expanding keeps the current size.
        val next = if (minimized) {
            b.copy(width = MINI_SPRITE_PX, height = MINI_SPRITE_PX,
                minimized = true, fullWidth = b.width, fullHeight = b.height)
        } else {
            b.copy(width = b.fullWidth ?: b.width, height = b.fullHeight ?: b.height, minimized = false)
        }
        boxes[i] = next
        userHasEdited = true
    }

    /** Start/cancel connecting the focused box. */
    fun toggleConnectMode() {
        // Starting with no focused box leaves connect mode off.
        connectSourceBoxId = if (connectSourceBoxId == null) focusedBoxId else null
    }

    fun tapBoxForConnect(targetId: String) {
        val source = connectSourceBoxId ?: return
        if (source == targetId) {
            connectSourceBoxId = null
            return
        }
        // Only an identical from→to pair is skipped, so the reverse direction can still be added.
        // Either way the pending source is cleared below.
        if (connectors.none { connector -> connector.fromBoxId == source && connector.toBoxId == targetId }) {
            pushUndo(false)
            connectors += CanvasConnector(fromBoxId = source, toBoxId = targetId)
            userHasEdited = true
        }
        connectSourceBoxId = null
    }

    fun selectConnector(connectorId: String?) {
        selectedConnectorId = connectorId
    }

    fun deleteConnector(connectorId: String) {
        pushUndo(false)
        connectors.removeAll { it.id == connectorId }
        if (selectedConnectorId == connectorId) selectedConnectorId = null
        userHasEdited = true
    }

    fun deleteSelectedConnector() {
        selectedConnectorId?.let { deleteConnector(it) }
    }

    /** Starts drawing a box from a drag and returns the new box id. Its size follows [updateBoxDrag]. */
    fun beginBoxDrag(x: Float, y: Float): String {
        pushUndo(false)
        val box = CanvasBox(x = x, y = y, width = MIN_BOX_PX, height = MIN_BOX_PX, spans = listOf(TextSpan("")))
        boxes += box
        dragBoxId = box.id
        dragAnchor = Offset(x, y)
        userHasEdited = true
        return box.id
    }

    fun updateBoxDrag(x: Float, y: Float) {
        val id = dragBoxId ?: return
        val at = boxes.indexOfFirst{ o -> o.id == id}
        if (at < 0) return
        val anchored = dragAnchor
        // Size is measured from the fixed anchor and never drops below 64, so dragging up or left
        // gives a 64×64 box. Example: anchor x=100, finger x=130 gives width 64.
        val w = (x - anchored.x).coerceAtLeast(MIN_BOX_PX)
        val h = (y - anchored.y).coerceAtLeast(MIN_BOX_PX)
        boxes[at] = boxes[at].copy(width = w, height = h)
        // The box follows the finger unsnapped. The guide previews the snapped size that
        // endBoxDrag will commit.
        boxDragGuide = BoxDragGuide(x = anchored.x, y = anchored.y, width = GridMath.snap(w).coerceAtLeast(MIN_BOX_PX), height = GridMath.snap(h).coerceAtLeast(MIN_BOX_PX))
    }

    fun endBoxDrag() {
        val id = dragBoxId ?: return
        dragBoxId = null
        boxDragGuide = null
        alignGuides = null
        boxes.indexOfFirst { o -> o.id == id }.takeIf { it >= 0 }?.let { i ->
            val b = boxes[i]
            boxes[i] = b.copy(width = GridMath.snap(b.width).coerceAtLeast(MIN_BOX_PX), height = GridMath.snap(b.height).coerceAtLeast(MIN_BOX_PX))
        }
    }

    /**
     * Starts moving a box. [updateBoxMove] aligns it to its peers and pushes
     * one undo per gesture; [endBoxMove] grid-snaps the position.
     */
    fun beginBoxMove(boxId: String) {
        movingBoxId = boxId
        moveUndoPushed = false
    }

    fun updateBoxMove(x: Float, y: Float) {
        val id = movingBoxId ?: return
        val at = boxes.indexOfFirst { it.id == id }
        if (at < 0) return
        // The undo entry is pushed on the first real update, not in beginBoxMove, so a tap with no
        // movement records nothing and a long drag records one entry.
        if (!moveUndoPushed) {
            pushUndo(false)
            moveUndoPushed = true
        }
        val me = boxes[at]
        val align = GridMath.alignMove(
            x = x,
            y = y,
            w = me.width,
            h = me.height,
            others = boxes.filter { it.id != id },
        )
        val nx = x + align.dx
        val ny = y + align.dy
        // Alignment can cancel the finger's motion. Then nothing is written, userHasEdited stays
        // unchanged and the guides keep their last state, but the undo entry pushed above stays.
        if (me.x == nx && me.y == ny) return
        boxes[at] = boxes[at].copy(x = nx, y = ny)
        userHasEdited = true
        alignGuides = align.takeIf { it.x != null || it.y != null }
        boxDragGuide =
            BoxDragGuide(
                x = GridMath.snap(nx),
                y = GridMath.snap(ny),
                width = GridMath.snap(me.width).coerceAtLeast(MIN_BOX_PX),
                height = GridMath.snap(me.height).coerceAtLeast(MIN_BOX_PX),
            )
    }

    /**
     * Commit the move: grid-snap position, clear guides.
     */
    fun endBoxMove() {
        val id = movingBoxId ?: return
        movingBoxId = null
        boxDragGuide = null
        alignGuides = null
        val at = boxes.indexOfFirst { it.id == id }
        if (at < 0) return
        val b = boxes[at]
        val nx = GridMath.snap(b.x)
        val ny = GridMath.snap(b.y)
        if (nx != b.x || ny != b.y) {
            boxes[at] = b.copy(x = nx, y = ny)
        }
    }

    fun duplicateFocusedBox() {
        val id = focusedBoxId ?: return
        val at = boxes.indexOfFirst { it.id == id }
        if (at < 0) return
        pushUndo(false)
        val src = boxes[at]
        val dup = src.copy(
            id = UUID.randomUUID().toString(),
            x = src.x + src.width + 28f,
            y = src.y,
            spans = src.spans.toList(),
        )
        boxes += dup
        focusedBoxId = dup.id
        userHasEdited = true
    }

    fun makePageFromSelection() {
        val boxId = focusedBoxId ?: return
        // The title is read now, before the coroutine runs, so later selection changes don't
        // affect it.
        val title = focusedBoxSelection.getSelectedText().text.trim()
        if (title.isBlank()) return
        viewModelScope.launch {
            persist()
            repo.ensurePageAndLink(pageId, title)?.let { navigationEvents.send(it) }
            // clear the selected text in the box
            _formatRequests.tryEmit(FormatRequest(boxId, FormatAction.ReplaceSelection("")))
        }
    }

    /** Removes every ink stroke that has a point within [radius] of [world]. */
    fun eraseNear(world: Offset, radius: Float) {
        eraserCursor = world
        val hit = inkStrokes.filter { stroke ->
            stroke.points.any {
                val dx = it.x - world.x
                val dy = it.y - world.y
                // Squared distances avoid a square root. With radius 10, points up to 100 squared
                // units away count.
                dx * dx + dy * dy <= radius * radius
            }
        }.toList()
        // No undo entry is pushed when nothing is hit.
        if (hit.isEmpty()) return
        pushUndo(true)
        val hitSet = hit.toSet()
        // Counted before removal so the preserved marker and monitor start keep their alignment.
        val belowPreserved = inkStrokes.take(inkPreservedCount).count { it in hitSet }
        val belowMonitor = if (monitorStartCount >= 0) inkStrokes.take(monitorStartCount).count { it in hitSet } else 0
        inkStrokes.removeAll(hitSet)
        inkPreservedCount = (inkPreservedCount - belowPreserved).coerceAtLeast(0)
        if (monitorStartCount >= 0) monitorStartCount = (monitorStartCount - belowMonitor).coerceAtLeast(0)
        inkBoundsDirty = true
        if (inkStrokes.isEmpty()) inkBatchActive = false
        forgetUnreadable(hit.toSet())
        inkStatus = null
        userHasEdited = true
    }

    fun addTag(name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            // Tags are read when the coroutine runs, not when called; with no page loaded this
            // starts from an empty list.
            val current = page.value?.tags ?: ""
            repo.setPageTags(pageId, splitTags(current) + name)
        }
    }

    fun removeTag(name: String) {
        viewModelScope.launch {
            val current = page.value?.tags ?: ""
            repo.setPageTags(pageId, splitTags(current).filterNot { it == name })
        }
    }

    fun reorderPages(pageIds: List<String>) {
        // Runs on the app scope so the reorder can still finish after this ViewModel is cleared;
        // failures are caught and dropped.
        appScope.launch {
            runCatching { repo.reorderPages(pageIds) }
        }
    }

    fun togglePinned() {
        // Does nothing until the page is loaded; the new pin state is the inverse of the value
        // seen at call time.
        val p = page.value ?: return
        viewModelScope.launch { repo.togglePagePin(pageId, !p.isPinned) }
    }

    /**
     * Parts split on WHITESPACE are trimmed and lowercased, empty parts are dropped, then
     * duplicates are removed and the result is sorted.
     */
    private fun splitTags(raw: String): List<String> =
        raw.split(WHITESPACE).mapNotNull { it.trim().lowercase().takeIf(String::isNotEmpty) }
            .distinct().sorted()

    /** Persists pending edits right away. */
    fun saveNow(): Job = viewModelScope.launch { persist() }

    /** Snapshot of every content surface, as strings so it compares cheaply. */
    internal fun autosaveKey(): AutosaveKey = AutosaveKey(
        title,
        boxes.joinToString("") { it.spans.toPlainText() },
        boxes.joinToString("") { b -> b.spans.joinToString("") { s -> s.toString() } },
        boxes.joinToString("|") { "${it.id}:${it.x},${it.y},${it.width},${it.height},${it.borderColorHex},${it.minimized},${it.minimizedShape}" },
        connectors.joinToString("|") { "${it.fromBoxId}>${it.toBoxId}" },
        inkStrokes.joinToString("|") { it.toString() },
    )

    /** Swaps live state to [p]'s stored body. Skipped when the live content
     *  differs from the baseline, or while an elevation, a follow-up or ink
     *  recognition is running. */
    internal fun adoptExternalSave(p: Page) {
        // Unsaved local edits make the live key differ from the baseline; adopting the stored body
        // then would overwrite them.
        if (autosaveKey() != baselineKey) return
        if (elevateJob?.isActive == true || followUpBusy != null || inkRunning) return
        title = p.title
        val content = CanvasBox.deserializeContent(p.body)
        boxes.clear(); boxes.addAll(content.boxes)
        connectors.clear(); connectors.addAll(content.connectors)
        inkStrokes.clear(); inkStrokes.addAll(content.strokes)
        inkBoundsDirty = true
        // Every stroke just loaded counts as preserved ink.
        inkPreservedCount = inkStrokes.size
        monitorStartCount = -1
        unreadableInk.clear()
        // Loaded text is recorded as already synced, so it is not handed to the triage as new
        // content.
        boxes.forEach { elevatedBoxText[it.id] = it.spans.toPlainText() }
        pendingBoxIds.clear()
        pendingBoxSuggestions.clear()
        // Undo/redo history describes the previous document.
        undoStack.clear(); redoStack.clear()
        canUndo = false; canRedo = false
        // Drop focus and the document box when they no longer exist.
        if (boxes.none { it.id == focusedBoxId }) {
            focusedBoxId = null
            focusedBoxSelection = TextFieldValue("")
        }
        if (boxes.none { it.id == documentBoxId }) documentBoxId = null
        lastSyncedBody = p.body
        lastSyncedTitle = p.title
        // Recomputed after the swap so the adopted content counts as unchanged until the next
        // edit.
        baselineKey = autosaveKey()
    }

    // ---- Persistence ----

    internal suspend fun persist() {
        if (!loaded) return
        // Joined with newlines here, unlike currentNoteText, which joins with nothing.
        val allTexts = boxes.joinToString("\n") { it.spans.toPlainText() }
        val currentKey = autosaveKey()
        val body = CanvasBox.serialize(
            boxes.toList(), connectors.toList(), inkStrokes.toList(),
        )
        val t = title
        // Synced state changes only after savePage returns. A failure in refreshPageLinks still
        // leaves the new body and title recorded as synced, but keeps lastRejectedTitle.
        val r = runCatching {
            repo.savePage(pageId, t, body, allTexts)
            lastSyncedBody = body
            lastSyncedTitle = t
            baselineKey = currentKey
            repo.refreshPageLinks(pageId, allTexts)
            lastRejectedTitle = null
        }
        // A duplicate title is reported once per rejected title.
        val ex = r.exceptionOrNull()
        // Failures other than a duplicate title show no message, and the synced fields keep their
        // previous values.
        if (ex is NoteRepository.DuplicatePageTitleException && ex.title != lastRejectedTitle) {
            lastRejectedTitle = ex.title
            messages.trySend(
                "A page named \"${ex.title}\" already exists \u2014 pick a different title",
            )
        }
    }

    // ---- Actions ----

    fun deletePage(onDeleted: () -> Unit) {
        // Stop autosave so the deleted page isn't written again.
        loaded = false
        autosaveJob?.cancel()
        // Stop any in-flight ink processing for this page.
        inkPipelineJob?.cancel()
        viewModelScope.launch {
            repo.deletePage(pageId)
            // Runs only after the delete finishes, and not at all if it throws.
            onDeleted()
        }
    }

    // ---- Helpers ----

    internal fun currentNoteText(): String = boxes.joinToString("") { it.spans.toPlainText() }

    private suspend fun elevationPrompt(s: AppSettings, snapshot: String, style: EnhanceStyle): String {
        return s.systemPrompt + s.boardPromptLine + style.promptBlock +
            "\nWrite any maths in plain text with Unicode symbols (for example \u00d7 \u00b7 \u00f7 \u00b2 \u00b3 \u221a \u03c0 \u03b8 \u2264 \u2265 \u2260 \u2192 \u221e), never in LaTeX or TeX markup: no \$\u2026\$, \\(\u2026\\), \\frac, \\cdot, \\theta or similar."
    }

    // ---- AI auto-IO ----

    /** Elevates the pending boxes in the background, repeating every 2.5 s
     * while new boxes keep being queued. */
    internal suspend fun autoElevateQuietly() {
        if (!userHasEdited) return
        if (writingMode?.ai != true) return
        if (pendingBoxIds.isEmpty()) return
        // Only one elevation loop runs at a time. Boxes queued meanwhile are picked up by the
        // running loop.
        if (elevateJob?.isActive == true) return
        // Settings are still null until the eagerly started flow first emits, so wait for that
        // value instead.
        val s = settings.value ?: settingsRepository.settings.first()
        // Settings and style are fixed for the whole loop; a change applies only to the next job.
        val style = enhanceStyle ?: EnhanceStyle.default
        elevateJob = viewModelScope.launch {
            var first = true
            do {
                // The first pass runs at once; each later pass waits 2.5 s.
                if (!first) delay(AUTO_ELEVATE_DEBOUNCE_MS)
                first = false
                // Snapshot then clear. Ids queued while this batch is enhanced stay in the set and
                // make the loop run once more.
                val batch = pendingBoxIds.toList()
                pendingBoxIds.clear()
                batch.forEach { enhanceBoxQuietly(it, s, style) }
            } while (pendingBoxIds.isNotEmpty())
        }
    }

    /**
     * Quietly rewrites the changed paragraphs of one box that have at least five
     * words, keeping a rewrite only if its note links survive. Paragraphs beyond
     * the batch leave the box pending for a later pass.
     */
    private suspend fun enhanceBoxQuietly(
        boxId: String,
        s: com.tordetia.app.data.settings.AppSettings,
        style: EnhanceStyle,
    ) {
        val box = boxes.firstOrNull { it.id == boxId } ?: return
        // Embedded boxes are never rewritten.
        if (box.embed != null) return
        val snapshot = box.spans.toPlainText()
        val previous = elevatedBoxText[boxId]
        // Blank text returns without being recorded, so it is reconsidered once it gets content.
        if (snapshot.isBlank() || snapshot == previous) return
        // Only paragraphs with five or more whitespace-separated words count. For example, "one
        // two three four" splits into 4 and is dropped.
        val changed = RichText.changedParagraphs(snapshot, previous)
            .filter { snapshot.substring(it.first, it.last + 1).trim()
                .split(WHITESPACE).size >= QUIET_MIN_WORDS }
        if (changed.isEmpty()) {
            elevatedBoxText[boxId] = snapshot // too small to rewrite — just remember
            return
        }
        val rewrites = mutableListOf<Pair<IntRange, String>>()
        val budget = QUIET_PARAGRAPHS_PER_PASS // at most this many paragraphs per pass
        // With 9 changed paragraphs, 6 are rewritten now and the other 3 go to later, which leaves
        // the box pending.
        val batch = changed.take(budget)
        val later = changed.drop(budget).map {
            snapshot.substring(it.first, it.last + 1).trim() }.toSet()
        var wrote = false
        for (range in batch) {
            val original = snapshot.substring(range.first, range.last + 1)
            val text = aiProvider.elevate(original, elevationPrompt(s, original, style))
                .getOrNull() ?: continue
            val trimmed = text.trim()
            wrote = true
            // Every link title in the original must reappear in the rewrite, ignoring case. An
            // original with no links always passes.
            val titlesKept = com.tordetia.app.util.WikiLinkParser.titles(original).all { t ->
                com.tordetia.app.util.WikiLinkParser.titles(trimmed).any {
                    it.equals(t, ignoreCase = true)
                } }
            // A rewrite is kept only if it is non-blank, differs from the trimmed original, and
            // keeps its links.
            if (trimmed.isNotBlank() && trimmed != original.trim() && titlesKept) {
                rewrites += range to trimmed
            }
            // Once the box no longer matches the snapshot, stop calling the provider, because the
            // splice below would discard every rewrite anyway.
            if (boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText() != snapshot) break
        }
        // Any successful response sets wrote, even a rejected one. If every call failed, nothing
        // is marked seen, so a later pass retries the same text.
        if (!wrote) return
        if (writingMode?.ai != true) return // AI switched off mid-flight
        if (later.isNotEmpty()) pendingBoxIds += boxId
        // Splice the rewrites in only if the box is still what we read —
        // descending order so earlier offsets survive.
        val current = boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText()
        if (current == snapshot && rewrites.isNotEmpty()) {
            var elevated = snapshot
            for ((range, text) in rewrites.sortedByDescending { it.first.first }) {
                elevated = elevated.substring(0, range.first) + text +
                    elevated.substring(range.last + 1)
            }
            if (aiApplyMode == AiApplyMode.CONFIRM) {
                // No undo entry while the suggestion waits — it carries the
                // original text instead.
                pendingBoxSuggestions[boxId] = BoxSuggestion(snapshot, elevated)
                // Mark everything seen, including the deferred paragraphs.
                elevatedBoxText[boxId] = enhanceBoxQuietlySeen(later, snapshot)
            } else {
                replaceBoxTextQuietly(boxId, elevated)
                elevatedBoxText[boxId] = enhanceBoxQuietlySeen(later, elevated)
            }
        } else {
            // Changed text or nothing to apply — mark seen.
            elevatedBoxText[boxId] = enhanceBoxQuietlySeen(later, snapshot)
        }
    }

    /** Replace one box's text with an undo entry, keep the caret mapped and save. */
    private fun replaceBoxTextQuietly(boxId: String, elevated: String) {
        // If the box has been removed, this does nothing and records no undo entry.
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        // The undo entry is pushed before the spans change, so undo restores the text from before
        // the rewrite.
        pushUndo(coalesce = false)
        val box = boxes[i]
        val oldText = box.spans.toPlainText()
        boxes[i] = box.copy(spans = RichText.replaceText(box.spans, elevated))
        if (focusedBoxId == boxId) {
            // The caret end is mapped from the old text to the new text, and the selection
            // collapses to that single offset.
            val offset = RichText.mapOffset(
                oldText, elevated, focusedBoxSelection.selection.end)
            focusedBoxSelection = TextFieldValue(
                boxes[i].spans.toAnnotatedString(),
                TextRange(offset))
        }
        userHasEdited = true
        saveNow()
    }

    /** Replace one box's spans with an undo entry, keep the caret mapped and save. */
    private fun replaceBoxSpansQuietly(boxId: String, spans: List<TextSpan>) {
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        pushUndo(coalesce = false)
        val oldText = boxes[i].spans.toPlainText()
        boxes[i] = boxes[i].copy(spans = spans)
        if (focusedBoxId == boxId) {
            val mapOffset = RichText.mapOffset(
                oldText, spans.toPlainText(), focusedBoxSelection.selection.end)
            focusedBoxSelection = TextFieldValue(
                boxes[i].spans.toAnnotatedString(),
                TextRange(mapOffset))
        }
        userHasEdited = true
        saveNow()
    }

    // ---- AI auto-link ----

    fun onLinkTap(linkTitle: String) {
        viewModelScope.launch {
            persist()
            // Navigation happens only when ensurePageAndLink returns a non-null value.
            repo.ensurePageAndLink(pageId, linkTitle)?.let { navigationEvents.send(it) }
        }
    }

    /**
     * Asks the AI to wrap phrases that match existing page titles in [[links]]
     * and exposes the result as a preview, or an error, through [autoLinkState].
     */
    fun autoLink() {
        // This blocks a second request while one is in flight; every path below leaves Loading, so
        // the guard cannot stick.
        if (_autoLinkState.value is AutoLinkState.Loading) return

        _autoLinkState.value = AutoLinkState.Loading
        viewModelScope.launch {
            persist()

            val plain = boxes.joinToString("\n") { it.spans.toPlainText() }
            if (plain.isBlank()) {
                _autoLinkState.value = AutoLinkState.Error("Nothing to link — write something first.")
                return@launch
            }

            val allPages = withContext(Dispatchers.IO) { autoLinkTitles(this@EditorViewModel) }
            val titles = allPages.filter { it.isNotBlank() && !it.equals(title.trim(), ignoreCase = true) }
            if (titles.isEmpty()) {
                _autoLinkState.value = AutoLinkState.Error("No other pages exist to link to. Create some pages first.")
                return@launch
            }

            // System prompt tells the AI to find text phrases in the input that
            // match an existing page title and wrap them in [[ ]], leaving
            // everything else untouched.
            val systemPrompt = """
                You are a note-linking assistant. Your task is to insert [[wiki links]] into the 
                provided note text by matching phrases to existing page titles. Rules:
                - Only add links to titles that are an exact or close match to phrases in the text.
                - Do not change or rewrite the text itself — only wrap matching phrases in [[brackets]].
                - If no good matches exist, return the original text unchanged.
                - Existing page titles to choose from: ${titles.joinToString(", ")}
            """.trimIndent()

            var answer: Result<String>? = null
            // If aiAction reports false, answer is never read and the state returns to Idle
            // instead of showing an error.
            if (aiAction { answer = aiProvider.elevate(plain, systemPrompt) }) {
                answer?.fold(
                    onSuccess   = { result ->
                        if (result != plain && result.isNotBlank()) {
                            _autoLinkState.value = AutoLinkState.Preview(result)
                        } else {
                            _autoLinkState.value = AutoLinkState.Error("Couldn't find any good link targets in the text.")
                        }
                    },
                    onFailure = { err ->
                        _autoLinkState.value = AutoLinkState.Error(err.message ?: "Auto-linking failed. Try again.")
                    },
                )
            } else {
                _autoLinkState.value = AutoLinkState.Idle
            }
        }
    }

    /**
     * Applies the AI-linked version of the note text.
     * [linkedText] becomes the only text box's content.
     */
    fun applyAutoLink(linkedText: String) {
        // The snapshot is taken before any box is replaced or removed, so undo can bring back
        // every dropped box.
        pushUndo(coalesce = false)

        // If the canvas has no text box, one box is created to hold the text.
        if (boxes.none { it.embed == null }) {
            boxes.add(CanvasBox(x = 20f, y = 20f, width = 250f, height = 56f,
                spans = listOf(TextSpan(linkedText))))
        } else {
            // Put the whole linked text in the first text bubble, remove the other text bubbles.
            val first = boxes.first { it.embed == null }
            boxes[boxes.indexOf(first)] = first.copy(spans = listOf(TextSpan(linkedText)))
            // Attachment boxes stay; connectors touching a removed text box are dropped.
            val removed = boxes.filter { it.embed == null && it.id != first.id }.map { it.id }.toSet()
            boxes.removeAll { it.id in removed }
            connectors.removeAll { it.fromBoxId in removed || it.toBoxId in removed }
        }

        _autoLinkState.value = AutoLinkState.Idle
        saveNow()
    }

    fun dismissAutoLink() {
        _autoLinkState.value = AutoLinkState.Idle
    }

    // ---- Follow-up actions ----

    /**
     * Splits the selected text in the focused box into its own bubble. The
     * non-empty parts around it become sibling bubbles.
     */
    fun separateSelectionForAi() {
        val boxId = focusedBoxId ?: return
        val index = boxes.indexOfFirst { it.id == boxId }
        if (index < 0) return
        val current = boxes[index]
        // Boxes with an embed are never split.
        if (current.embed != null) return

        val text = current.spans.toPlainText()
        val selection = focusedBoxSelection.selection
        // The selection can run backwards (start > end), so min/max order it. coerceIn keeps both
        // ends within the text; for example, (8, 3) on a 10-char text gives start 3 and end 8.
        val start = min(selection.start, selection.end).coerceIn(0, text.length)
        val end = max(selection.start, selection.end).coerceIn(0, text.length)
        val before = text.substring(0, start).trim()
        val selected = text.substring(start, end).trim()
        val after = text.substring(end).trim()

        if (selected.isEmpty()) {
            messages.trySend("Select the text you want as its own section first.")
            return
        }
        // With no text around the selection the split would yield just the same box, so it returns
        // before pushUndo and leaves no empty undo entry.
        if (before.isEmpty() && after.isEmpty()) return

        // This runs only after every early return, so rejected attempts never add an undo entry.
        pushUndo(coalesce = false)
        // Empty pieces are dropped, so pieces and selectedIds stay the same length and zip pairs
        // each id with its own text.
        val pieces = listOf(before, selected, after).filter { it.isNotEmpty() }
        val selectedIds = mutableListOf<String>()
        pieces.forEachIndexed { pieceIndex, piece ->
            if (pieceIndex == 0) {
                boxes[index] = current.copy(spans = listOf(TextSpan(piece)))
                selectedIds += current.id
            } else {
                // This is the box placed in the previous iteration, so each new bubble sits 16
                // below the one above it rather than all stacking at the same y.
                val previous = boxes[index + pieceIndex - 1]
                val box = CanvasBox(
                    x = current.x,
                    y = previous.y + previous.height + 16f,
                    width = current.width,
                    height = 56f,
                    spans = listOf(TextSpan(piece))
                )
                boxes.add(index + pieceIndex, box)
                selectedIds += box.id
            }
        }
        // Record each piece's text and drop its id from the pending set.
        selectedIds.zip(pieces).forEach { (id, piece) ->
            elevatedBoxText[id] = piece
            pendingBoxIds.remove(id)
        }
        // Index 0 is the selection when nothing precedes it; otherwise "before" occupies 0 and the
        // selection is 1. For example, before="a", selected="b", after="" gives pieces ["a","b"],
        // so focus goes to selectedIds[1].
        val focusId = selectedIds[if (before.isEmpty()) 0 else 1]
        focusedBoxId = focusId
        focusedBoxSelection = TextFieldValue(
            annotatedString = boxes.first { it.id == focusId }.spans.toAnnotatedString(),
            selection = TextRange.Zero
        )
        userHasEdited = true
        saveNow()
    }

    fun runFollowUpOnSelection(kind: FollowUpKind) {
        // Only one follow-up runs at a time. Later requests are dropped while one is busy.
        if (followUpBusy != null) return
        val boxId = focusedBoxId
        val sel = focusedBoxSelection
        val fullText = sel.annotatedString.text
        // The selection can run backwards, and it may be longer than the current text, so it is
        // ordered and clamped first.
        var start = minOf(sel.selection.start, sel.selection.end).coerceIn(0, fullText.length)
        var end = maxOf(sel.selection.start, sel.selection.end).coerceIn(0, fullText.length)
        // Embedded boxes are never edited as text.
        val box = boxId?.let { id -> boxes.firstOrNull { it.id == id && it.embed == null } }
        if (box != null && start < end) {
            if (fullText.substring(start, end).isNotBlank()) {
                // The selection must still match the box's current text.
                if (box.spans.toPlainText() != fullText) {
                    messages.trySend("Highlight the text again, then choose ${kind.label}.")
                    return
                }
                // Trim surrounding whitespace from the selected range.
                while (start < end && fullText[start].isWhitespace()) start++
                while (end > start && fullText[end - 1].isWhitespace()) end--
                launchStudyEdit(kind, listOf(StudyTarget(box.id, fullText, start, end)), true)
                return
            }
        }
        // Nothing usable highlighted: fall back to the focused box or the whole note.
        runFollowUp(kind)
    }

    fun runFollowUp(kind: FollowUpKind, wholeNote: Boolean = false) {
        if (followUpBusy != null) return
        if (kind == FollowUpKind.FLASHCARDS) {
            // Flashcards are built in their own panel.
            messages.trySend("Flashcards are made in Review → Flashcards.")
            return
        }
        // For a whole-note run the focused box is ignored, and every text box is used.
        val target = if (wholeNote) null else focusedBoxId?.let { id ->
            boxes.firstOrNull { it.id == id && it.embed == null && it.spans.toPlainText().isNotBlank() }
        }
        // With no usable focused box, every non-empty text box is edited in reading order.
        val targets = (if (target != null) listOf(target) else textBoxesInReadingOrder())
            .map { b -> b.spans.toPlainText().let { StudyTarget(b.id, it, 0, it.length) } }
        if (targets.isEmpty()) {
            messages.trySend("Nothing here yet — write something first.")
            return
        }
        launchStudyEdit(kind, targets, selection = false)
    }

    fun runFollowUpOnWholeNote(kind: FollowUpKind) = runFollowUp(kind, wholeNote = true)

    fun cancelFollowUp() {
        val job = followUpJob ?: return
        // Set before cancelling so the UI can show that the edit is stopping. The finally block
        // clears it once the job ends.
        followUpStopping = true
        job.cancel()
    }

    fun dismissStudyReport() {
        studyReport = null
    }

    fun undoStudyEdit() {
        val end = studyEndText
        val unchanged = end != null &&
            boxes.joinToString("\n") { it.spans.toPlainText() } == end
        if (unchanged) {
            undo()
            studyReport = null
            studyEndText = null
        } else {
            messages.trySend("You've written since then, so use Ctrl+Z to step back through your edits.")
        }
    }

    private fun rememberStudyEnd() {
        // Snapshot of the note right after an edit is applied. undoStudyEdit compares against it
        // to tell whether anything was written since.
        studyEndText = boxes.joinToString("\n") { it.spans.toPlainText() }
    }

    private fun textBoxesInReadingOrder(): List<CanvasBox> =
        boxes.filter { it.embed == null && it.spans.toPlainText().isNotBlank() }
            .sortedWith(compareBy({ it.y }, { it.x }))

    private fun launchStudyEdit(kind: FollowUpKind, targets: List<StudyTarget>, selection: Boolean) {
        followUpBusy = kind
        followUpProgress = null
        studyReport = null
        followUpJob = viewModelScope.launch {
            try {
                aiAction {
                    if (kind == FollowUpKind.SUMMARISE) summarise(targets, selection)
                    else rewriteParts(kind, targets, selection)
                }
            } finally {
                followUpBusy = null
                followUpProgress = null
                followUpJob = null
                followUpStopping = false
            }
        }
    }

    /**
     * Asks for one study edit of [original] through StudyEdit, with recalled
     * materials from memory as extra context.
     */
    private suspend fun askStudyEdit(
        kind: FollowUpKind, original: String, context: StudyEdit.Context,
    ): StudyEdit.Outcome {
        val s = settings.value ?: settingsRepository.settings.first()
        val materials = MemoryText.buildContextBlock(memoryRepository.topChunks(original), 1200)
        return StudyEdit.ask(
            kind = kind, original = original, context = context,
            boardLine = s.boardPromptLine, materials = materials,
        ) { message, system, budget ->
            aiProvider.elevate(message, system, maxOutputTokens = budget)
        }
    }

    /** Adds the paragraphs around the rewritten range to the box's elevated text. */
    private fun markRewritten(boxId: String, text: String, start: Int, end: Int) {
        // Appends rather than replaces, so repeated edits of one box keep every rewritten passage.
        // With no earlier entry there is no leading newline.
        elevatedBoxText[boxId] = listOfNotNull(
            elevatedBoxText[boxId], RichText.paragraphsAround(text, start, end),
        ).joinToString("\n")
    }

    // ----- Study edit -----
    // Splits each target into parts, asks for each part in turn and either
    // writes the answer straight into the box or collects it as a suggestion
    // to apply later, then reports what happened.
    private suspend fun rewriteParts(kind: FollowUpKind, targets: List<StudyTarget>, selection: Boolean) {
        class Work(val boxId: String, var start: Int, var end: Int, val heading: String?)

        val autoApply = aiApplyMode != AiApplyMode.CONFIRM
        // A selection may be a single word, but whole boxes need at least five words per part.
        val minWords = if (selection) 1 else 5
        val work = targets.flatMap { t ->
            StudyEdit.parts(t.snapshot, t.start, t.end, StudyEdit.maxPartChars(kind), minWords)
                .map { Work(t.boxId, it.start, it.end, it.heading) }
        }
        if (work.isEmpty()) {
            messages.trySend(
                "There's nothing long enough to ${kind.label.lowercase()} yet \u2014 write a sentence or two first."
            )
            return
        }
        // The text each box is believed to hold, kept up to date as parts are replaced.
        val known = targets.associate { it.boxId to it.snapshot }.toMutableMap()
        val initialSpans = targets.associate { t ->
            t.boxId to (boxes.firstOrNull { it.id == t.boxId }?.spans ?: emptyList())
        }
        val drafts = mutableMapOf<String, List<TextSpan>>()
        val corrections = mutableListOf<String>()
        var checked = false
        var changed = 0
        var editedMeanwhile = 0
        // Starts true so the first applied part pushes one undo step. Later parts share it until
        // the user edits in between.
        var needUndo = true
        var failure: String? = null
        var stopped = false

        // Follows edits the user made to a box while the model worked: moves the
        // remaining parts of that box along with the live text. False when the box is gone.
        fun followLiveText(boxId: String): Boolean {
            val live = boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText() ?: return false
            val old = known[boxId] ?: return false
            if (live == old) return true
            work.filter { it.boxId == boxId }.forEach {
                it.start = RichText.mapOffset(old, live, it.start)
                it.end = RichText.mapOffset(old, live, it.end)
            }
            known[boxId] = live
            // The user's edit came between two replacements, so the next replacement pushes its
            // own undo step instead of merging into the earlier one.
            needUndo = true
            return true
        }

        try {
            for ((index, part) in work.withIndex()) {
                // Progress is shown only when there is more than one part.
                followUpProgress = if (work.size > 1) "${index + 1} of ${work.size}" else null
                // Only auto-apply follows live text. In confirm mode, parts refer to the snapshot
                // taken at the start.
                if (autoApply && !followLiveText(part.boxId)) continue
                val text = known[part.boxId] ?: continue
                val original = text.substring(part.start, part.end)
                // A user edit can shrink a part below minWords, so the check is repeated here.
                if (original.isBlank() || StudyEdit.words(original) < minWords) continue
                val context = StudyEdit.Context(title, part.heading)
                when (val r = askStudyEdit(kind, original, context)) {
                    is StudyEdit.Outcome.Failed -> {
                        failure = r.message
                        break
                    }
                    StudyEdit.Outcome.Kept -> {}
                    is StudyEdit.Outcome.Done -> {
                        val reply = r.reply
                        checked = checked || reply.checked
                        corrections += reply.corrections
                        if (autoApply) {
                            if (!followLiveText(part.boxId)) continue
                            // The user changed this very part meanwhile: leave it alone.
                            if (known.getValue(part.boxId).substring(part.start, part.end) != original) {
                                editedMeanwhile++
                                continue
                            }
                        }
                        val idx = boxes.indexOfFirst { it.id == part.boxId }
                        if (idx < 0) continue
                        val spans = if (autoApply) {
                            boxes[idx].spans
                        } else {
                            // In confirm mode the live box is never changed. Each part builds on
                            // the earlier draft of the same box, and offsets stay relative to the
                            // starting snapshot.
                            drafts[part.boxId] ?: initialSpans.getValue(part.boxId)
                        }
                        val current = known.getValue(part.boxId)
                        val blankLines = "\n\n" in current
                        val base = RichText.dominantStyle(spans, part.start, part.end)
                        var inserted = AiMarkdown.toSpans(reply.note, base, blankLines)
                        val bodyLength = inserted.sumOf { it.text.length }
                        var oldEnd = part.end
                        // A part that ran straight on into the next text gets a line break after it.
                        if (!selection && oldEnd + 1 < current.length && current[oldEnd] == ' ' &&
                            !current[oldEnd + 1].isWhitespace()
                        ) {
                            // The space after the part is swallowed and replaced by the line break
                            // below, so the sentence after it starts on its own line.
                            oldEnd++
                            inserted = inserted + base.copy(text = if (blankLines) "\n\n" else "\n")
                        }
                        val insertedLength = inserted.sumOf { it.text.length }
                        val updated = RichText.replaceRangeSpans(spans, part.start, oldEnd, inserted)
                        val delta = insertedLength - (oldEnd - part.start)
                        // Later parts of the same box shift by the length change. Replacing 10..30
                        // with 25 characters gives delta +5, so a part at 40..60 moves to 45..65.
                        // Parts before oldEnd keep their offsets.
                        work.filter { it !== part && it.boxId == part.boxId && it.start >= oldEnd }.forEach {
                            it.start += delta
                            it.end += delta
                        }
                        // The part now spans the inserted text, including any added line break, so
                        // followLiveText keeps mapping it correctly.
                        part.end = part.start + insertedLength
                        val newText = updated.toPlainText()
                        known[part.boxId] = newText
                        if (autoApply) {
                            if (needUndo) {
                                pushUndo(false)
                                needUndo = false
                            }
                            boxes[idx] = boxes[idx].copy(spans = updated)
                            // bodyLength excludes the added line break, so only the reply text is
                            // marked as rewritten.
                            markRewritten(part.boxId, newText, part.start, part.start + bodyLength)
                            if (focusedBoxId == part.boxId) {
                                val sel = focusedBoxSelection.selection
                                // A selection edit puts the cursor after the new text. Otherwise
                                // the user's old selection is mapped onto the new text.
                                focusedBoxSelection = TextFieldValue(
                                    updated.toAnnotatedString(),
                                    if (selection) TextRange(part.end)
                                    else TextRange(
                                        RichText.mapOffset(current, newText, sel.start),
                                        RichText.mapOffset(current, newText, sel.end),
                                    ),
                                )
                            }
                            userHasEdited = true
                            saveNow()
                        } else {
                            drafts[part.boxId] = updated
                        }
                        changed++
                    }
                }
            }
        } catch (c: CancellationException) {
            // Cancellation is rethrown so it still propagates. The finally block still stores
            // drafts and reports the parts already done.
            stopped = true
            throw c
        } finally {
            if (!autoApply) {
                drafts.forEach { (boxId, spans) ->
                    val snapshot = targets.first { it.boxId == boxId }.snapshot
                    pendingBoxSuggestions[boxId] = BoxSuggestion(snapshot, spans.toPlainText(), spans)
                }
            }
            val error = failure
            // A failure before any change only sends the message. Once something changed or the
            // user stopped, the report is shown.
            if (error != null && changed == 0 && !stopped) {
                messages.trySend(error)
            } else {
                studyReport = StudyEditReport(
                    kind,
                    StudyEdit.headline(kind, changed, work.size, false),
                    corrections.distinct(),
                    checked,
                    buildList {
                        if (stopped) add("Stopped. The parts already done stay; Ctrl+Z undoes them.")
                        if (error != null && !stopped) add("Stopped early: $error")
                        if (editedMeanwhile > 0) {
                            add(
                                if (editedMeanwhile == 1) "You edited 1 part while it worked, so that part was left alone."
                                else "You edited $editedMeanwhile parts while it worked, so they were left alone."
                            )
                        }
                        if (!autoApply && changed > 0) add("Nothing changes until you press Apply.")
                    },
                    autoApply && changed > 0,
                )
                if (autoApply && changed > 0) rememberStudyEnd()
            }
        }
    }

    /**
     * Summarises the targets part by part into bullets. A selection is replaced
     * in place; otherwise a "Summary" block goes at the top of the first
     * target's box, replacing any earlier one. Applied at once unless the apply
     * mode asks for confirmation, in which case it waits as a suggestion.
     */
    private suspend fun summarise(targets: List<StudyTarget>, selection: Boolean) {
        val autoApply = aiApplyMode != AiApplyMode.CONFIRM
        // Only the first target chooses the box and, for a selection, the range that gets
        // replaced.
        val target = targets.first()
        val source = if (selection) {
            target.snapshot.substring(target.start, target.end)
        } else {
            targets.joinToString("\n") { it.snapshot }.trim()
        }
        if (StudyEdit.words(source) < 5) {
            messages.trySend("There's nothing long enough to summarise yet — write a sentence or two first.")
            return
        }
        val chunks = StudyEdit.parts(source, 0, source.length, StudyEdit.maxPartChars(FollowUpKind.SUMMARISE), 1, false)
        val points = mutableListOf<String>()
        val corrections = mutableListOf<String>()
        var checked = false
        for ((index, chunk) in chunks.withIndex()) {
            // Progress text appears only when there is more than one part.
            followUpProgress = if (chunks.size > 1) "${index + 1} of ${chunks.size}" else null
            val text = source.substring(chunk.start, chunk.end)
            val context = StudyEdit.Context(title)
            when (val r = askStudyEdit(FollowUpKind.SUMMARISE, text, context)) {
                is StudyEdit.Outcome.Failed -> {
                    messages.trySend(r.message)
                    return
                }
                StudyEdit.Outcome.Kept -> {}
                is StudyEdit.Outcome.Done -> {
                    points += StudyEdit.asBullets(r.reply.note)
                    corrections += r.reply.corrections
                    checked = checked || r.reply.checked
                }
            }
        }

        // If every part was kept or came back blank, only a no-change report is shown and the box
        // is left as it is.
        val bullets = points.filter { it.isNotBlank() }.joinToString("\n")
        if (bullets.isBlank()) {
            studyReport = StudyEditReport(
                FollowUpKind.SUMMARISE,
                StudyEdit.headline(FollowUpKind.SUMMARISE, 0, 1, false),
                emptyList(),
                false,
            )
            return
        }

        // If the box was deleted while the summary ran, the result is dropped without a message.
        val index = boxes.indexOfFirst { it.id == target.boxId }
        if (index < 0) return
        val spans = boxes[index].spans
        val live = spans.toPlainText()
        val start: Int
        val end: Int
        val inserted: List<TextSpan>
        if (selection) {
            start = RichText.mapOffset(target.snapshot, live, target.start)
            // The mapped end is clamped to the start so the substring check below cannot throw if
            // the live text no longer maps in order.
            end = RichText.mapOffset(target.snapshot, live, target.end).coerceAtLeast(start)
            // The highlighted text must still read as it did when the summary was asked for.
            if (live.substring(start, end) != target.snapshot.substring(target.start, target.end)) {
                messages.trySend("You changed the highlighted text while it worked — highlight it again to summarise the new version.")
                return
            }
            inserted = AiMarkdown.toSpans(bullets, RichText.dominantStyle(spans, start, end), false)
        } else {
            // A negative end means there is no earlier Summary block, so the clamp makes the
            // replacement an insert at offset 0 that removes nothing.
            val old = StudyEdit.summaryBlockEnd(live)
            start = 0
            end = old.coerceAtLeast(0)
            val base = RichText.dominantStyle(spans, 0, live.length)
            // The gap after the block matches the box's own spacing: a blank line if the text
            // already uses paragraphs, otherwise a single newline.
            val gap = if (live.contains("\n\n")) "\n\n" else "\n"
            inserted = RichText.normalize(
                listOf(base.copy(text = StudyEdit.SUMMARY_HEADING, bold = true), base.copy(text = "\n")) +
                    AiMarkdown.toSpans(bullets, base, false) +
                    base.copy(text = gap)
            )
        }
        val updated = RichText.replaceRangeSpans(spans, start, end, inserted)
        val newText = updated.toPlainText()
        val insertedEnd = start + inserted.sumOf { it.text.length }
        if (autoApply) {
            // The undo step is taken before the box changes, so undo restores the text as it was
            // before the summary.
            pushUndo(false)
            boxes[index] = boxes[index].copy(spans = updated)
            // The marked range ends at the last inserted character, e.g. start 10 with 25 inserted
            // characters gives 10 to 34. The clamp keeps the end from falling before the start
            // when nothing was inserted.
            markRewritten(target.boxId, newText, start, (insertedEnd - 1).coerceAtLeast(start))
            // The caret lands just after the new bullets when a selection was summarised.
            // Otherwise the user's old selection is carried over onto the new text.
            if (focusedBoxId == target.boxId) {
                val sel = focusedBoxSelection.selection
                focusedBoxSelection = TextFieldValue(
                    updated.toAnnotatedString(),
                    if (selection) TextRange(insertedEnd)
                    else TextRange(
                        RichText.mapOffset(live, newText, sel.start),
                        RichText.mapOffset(live, newText, sel.end),
                    ),
                )
            }
            userHasEdited = true
            saveNow()
        } else {
            pendingBoxSuggestions[target.boxId] = BoxSuggestion(live, newText, updated)
        }
        studyReport = StudyEditReport(
            FollowUpKind.SUMMARISE,
            StudyEdit.headline(FollowUpKind.SUMMARISE, 1, 1, !selection),
            corrections.distinct(),
            checked,
            if (autoApply) emptyList() else listOf("Nothing changes until you press Apply."),
            autoApply,
        )
        // The end is remembered only once the change is actually applied.
        if (autoApply) rememberStudyEnd()
    }

    /** Asks the chat a question; ignored while empty or while an answer is still coming. */
    fun sendChat(question: String) {
        val text = question.trim()
        if (text.isEmpty() || chatBusy) return
        // The question is shown before the answer starts, so the chat stays in order.
        _chatMessages.value = _chatMessages.value + ChatMessage(true, text)
        chatBusy = true
        viewModelScope.launch {
            var answer: Result<String>? = null
            // If the AI action is refused, the block never runs and the answer stays null.
            val allowed = aiAction { answer = runCatching { askChat(text) } }
            // Busy is cleared before any reply is added, whatever the outcome.
            chatBusy = false
            if (!allowed) {
                _chatMessages.value = _chatMessages.value +
                    ChatMessage(false, "This week's AI actions are used up, so I can't answer that yet. See Settings → Plan.")
                return@launch
            }
            answer?.fold(
                onSuccess = {
                    val reply = it.trim()
                    if (reply.isNotEmpty()) {
                        _chatMessages.value = _chatMessages.value + ChatMessage(false, reply)
                    }
                },
                onFailure = {
                    _chatMessages.value = _chatMessages.value +
                        ChatMessage(false, "Sorry, I couldn't answer right now: ${it.message ?: "unknown error"}")
                },
            )
        }
    }

    fun clearChat() {
        _chatMessages.value = emptyList()
    }

    fun insertChatText(text: String) {
        appendTextBox(text)
    }

    /** The system prompt for a chat reply, with the memory relevant to [snapshot]. */
    internal suspend fun chatSystem(snapshot: String): String {
        // Falls back to the first emitted settings while the cached value is null.
        val s = settings.value ?: settingsRepository.settings.first()
        val mem = MemoryText.buildContextBlock(memoryRepository.topChunks(snapshot)).orEmpty()
        return CHAT_TASK +
            s.boardPromptLine +
            "\n" + mem +
            "\nWrite any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ " +
            "≤ ≥ ≠ → ∞), never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, " +
            "\\theta or similar."
    }

    /** Append a new text block below the lowest box. */
    private fun appendTextBox(text: String) {
        // Blank text adds nothing and records no undo step.
        if (text.isBlank()) return
        pushUndo(coalesce = false)
        // The anchor is the box whose bottom edge is lowest. With y=100 and height=56, the new box
        // goes at y=180. With no boxes it goes at (20, 20).
        val anchor = boxes.maxByOrNull { it.y + it.height }
        boxes.add(
            CanvasBox(
                x = anchor?.x ?: 20f,
                y = anchor?.let { it.y + it.height + 24f } ?: 20f,
                width = 250f, height = 56f,
                spans = listOf(TextSpan(text = text)),
            ),
        )
        userHasEdited = true
        saveNow()
    }

    // --- Ink ---

    private fun armInkMonitor() {
        if (monitorStartCount < 0) {
            // Only the first arm sets the start; later calls keep it until disarmed. With 5
            // strokes it becomes 4, and it becomes 0 when there are none.
            monitorStartCount = (inkStrokes.size - 1).coerceAtLeast(0)
        }
    }

    private fun disarmInkMonitor() {
        monitorStartCount = -1
    }

    /** Drops erased strokes from the unreadable groups, and the groups left empty. */
    private fun forgetUnreadable(gone: Set<InkStroke>) {
        if (unreadableInk.isEmpty() || gone.isEmpty()) return
        // Strokes are matched by equality against the erased set, and groups that end up empty are
        // dropped.
        val kept = unreadableInk.map { group -> group.filterNot { it in gone } }
            .filter { it.isNotEmpty() }
        unreadableInk.clear()
        unreadableInk.addAll(kept)
        // Only the recognition-failure message is cleared, so other statuses stay visible.
        if (unreadableInk.isEmpty() && inkStatus?.startsWith("Couldn't read") == true) {
            inkStatus = null
        }
    }

    fun removeUnreadableInk() {
        val doomed = unreadableInk.flatten()
        if (doomed.isEmpty()) return
        pushUndo(coalesce = false)
        clearExactStrokes(doomed)
        unreadableInk.clear()
        inkStatus = null
        userHasEdited = true
    }

    // --- Drawing tools ---

    fun selectInkTool(tool: InkTool) {
        inkTool = tool
        eraserMode = tool == InkTool.ERASER
        if (!eraserMode) eraserCursor = null
        // Leaving the eraser restores a pen width if the current one isn't a preset.
        if (tool != InkTool.ERASER && inkWidthDp !in PEN_WIDTHS) {
            inkWidthDp = PEN_WIDTHS[1]
        }
    }

    fun selectInkColor(hex: String?) {
        inkColorHex = hex
        // Picking a colour while erasing switches to the pen, which also turns eraserMode off.
        if (inkTool == InkTool.ERASER) selectInkTool(InkTool.PEN)
    }

    fun selectInkWidth(dp: Float) {
        inkWidthDp = dp
        if (inkTool == InkTool.ERASER) selectInkTool(InkTool.PEN)
    }

    private fun captureInkColor(boxId: String) {
        activeInkColorHex = boxes.firstOrNull { it.id == boxId }?.borderColorHex
    }

    fun outgoingLinkTitles(): List<String> =
        WIKI_LINK.findAll(boxes.joinToString("\n") { it.spans.toPlainText() })
            .map { it.groupValues[1].trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

    /** The in-progress `[[query` fragment before the focused box's cursor, or null if no `[[` is open. */
    fun linkQuery(): String? {
        val focused = focusedBoxId ?: return null
        val text = boxes.find { it.id == focused }?.spans?.toPlainText() ?: return null
        // Clamped because the stored selection may be longer than the box's current text.
        val caret = focusedBoxSelection.selection.end.coerceIn(0, text.length)
        // Searches backward from the caret, so only the nearest opener counts. An opener sitting
        // at or right after the caret gives a start past it and is rejected below.
        val open = text.lastIndexOf("[[", caret)
        if (open < 0) return null
        val start = open + 2
        if (start > caret) return null
        val query = text.substring(start, caret)
        // A closed link between the opener and the caret means the caret is outside it. For
        // example, "[[a]] b|" yields "a]] b", which returns null.
        if ("]]" in query) return null
        return query
    }

    /** Suggestions for an in-progress [[query: existing titles that contain it, best first. */
    fun linkSuggestions(query: String): List<String> =
        pageTitles.filter { it.contains(query, ignoreCase = true) }
            .sortedWith(compareByDescending<String> { it.startsWith(query, ignoreCase = true) }.thenBy { it })
            .take(6)

    /** Replace the in-progress [[query with `[[title]]` in the focused box. */
    fun applyLinkSuggestion(title: String) {
        val focusedId = focusedBoxId ?: return
        val index = boxes.indexOfFirst { it.id == focusedId }
        if (index < 0) return
        // The link is completed at the end of the focused field's selection.
        val cursor = focusedBoxSelection.selection.end
        // A null patch leaves the box untouched and records no undo step.
        val patch = patchWikiFragment(boxes[index].spans, cursor, title)
            ?: return
        pushUndo(coalesce = true)
        boxes[index] = boxes[index].copy(spans = patch.first)
        // The field is rebuilt so the caret lands at the position the patch returned.
        focusedBoxSelection = TextFieldValue(
            boxes[index].spans.toAnnotatedString(),
            TextRange(patch.second),
        )
        userHasEdited = true
        saveNow()
    }

    /* -- Ink ------------------------------------------------------------------ */

    /** Write directly into a box: capture its ink colour and remember it as the
        handwriting target. */
    fun beginHandwriting(boxId: String) { captureInkColor(boxId); activeHandwritingBoxId = boxId }
    fun endHandwriting() { activeHandwritingBoxId = null }

    /** Start of an ink stroke. The ink colour comes from the border of the box it touches;
        in AI mode that box becomes the handwriting target. */
    fun beginInkStrokeAt(hitBoxId: String?, x: Float, y: Float, defaultW: Float, defaultH: Float) {
        // Reset on every stroke start, so a missed box or unknown id leaves null rather than the
        // previous box's colour.
        activeInkColorHex = hitBoxId?.let { id -> boxes.firstOrNull { it.id == id }?.borderColorHex }
        inkBatchActive = true
        if (writingMode?.ai == true && hitBoxId != null) activeHandwritingBoxId = hitBoxId
    }

    private fun isNearBox(box: CanvasBox, x: Float, y: Float): Boolean {
        val pad = INK_REUSE_MARGIN_PX
        return x >= box.x - pad && x <= box.x + box.width + pad &&
               y >= box.y - pad && y <= box.y + box.height + pad
    }

    /** Append one finished stroke; highlighter strokes get a fixed width. In AI mode the
        ink monitor is armed, otherwise all strokes so far count as preserved. */
    fun addInkStroke(stroke: InkStroke) {
        // Checked before pushUndo so an empty stroke leaves no undo entry.
        if (stroke.points.isEmpty()) return
        // No strokes are added while erasing.
        if (eraserMode) return
        val isHl = inkTool == InkTool.HIGHLIGHTER
        pushUndo(coalesce = true)
        // Colour precedence: the stroke's own colour, then the selected ink colour, then the
        // border colour of the box touched when the stroke began.
        val color = stroke.colorHex ?: inkColorHex ?: activeInkColorHex
        // Highlighter strokes get width 22 whatever the stroke carried.
        inkStrokes += stroke.copy(colorHex = color, widthDp = if (isHl) HIGHLIGHTER_WIDTH_DP else inkWidthDp, highlighter = isHl)
        inkBoundsDirty = true
        // Outside AI mode every stroke so far, this one included, counts as preserved.
        if (writingMode?.ai == true) armInkMonitor() else inkPreservedCount = inkStrokes.size
    }

    /**
     * Recognizes a batch of strokes and inserts the readable text, clearing the strokes it came from.
     * Returns whether any text was inserted.
     */
    private suspend fun processInk(batch: List<InkStroke>): Boolean {
        try {
            if (!recognizer.isLanguageSupported) {
                inkStatus = "Handwriting isn't supported on this device."
                return false
            }
            if (!recognizer.isModelDownloaded()) {
                inkStatus = "Downloading handwriting model\u2026"
                recognizer.downloadModel()
            }
            inkStatus = null

            // Try the whole batch first; use it as-is when every token is intelligible.
            val whole = runCatching { recognizer.recognize(batch).trim() }
            val wholeText = whole.getOrNull()
            if (!wholeText.isNullOrEmpty() && wholeText.split(Regex("\\s+")).all { InkWords.isIntelligible(it) }) {
                insertInkText(wholeText)
                clearExactStrokes(batch)
                return true
            }

            // Otherwise recognize word by word.
            val words = InkWords.cluster(batch)
            // Line indexes start at 0; an empty cluster list still counts as one line.
            val lineCount = (words.maxOfOrNull { it.line } ?: 0) + 1
            // Insertion order keeps the text in cluster order.
            val readable = LinkedHashMap<InkWord, String>()
            val unreadable = mutableListOf<InkWord>()
            // With at most one cluster, recognizing it again would repeat the whole-batch call, so
            // the earlier result is reused, keeping only its readable tokens.
            if (words.size <= 1) {
                val text = wholeText?.let { InkWords.readableTokens(it).joinToString(" ") } ?: ""
                val only = words.firstOrNull()
                if (text.isNotEmpty() && only != null) {
                    readable[only] = text
                } else {
                    unreadable.addAll(words)
                }
            } else {
                for (word in words) {
                    val text = runCatching { recognizer.recognize(word.strokes).trim() }.getOrNull()
                        ?.let { InkWords.readableTokens(it).joinToString(" ") } ?: ""
                    if (text.isNotEmpty()) {
                        readable[word] = text
                    } else {
                        unreadable.add(word)
                    }
                }
            }

            unreadableInk.clear()
            if (readable.isEmpty()) {
                if (whole.isFailure) {
                    inkStatus = whole.exceptionOrNull()?.message ?: "Handwriting failed. Try again."
                } else {
                    // The whole batch is kept, so strokes outside any cluster are not lost.
                    unreadableInk.add(batch)
                    inkStatus = InkWords.unreadableMessage(words, words.size, lineCount)
                }
                return false
            }

            // Words on a new line start a new text line; words on the same line are space-separated.
            val text = buildString {
                var line = -1
                for ((word, t) in readable) {
                    if (isNotEmpty()) append(if (word.line != line) "\n" else " ")
                    line = word.line
                    append(t)
                }
            }
            insertInkText(text)
            clearExactStrokes(readable.keys.flatMap { it.strokes })
            if (unreadable.isNotEmpty()) {
                unreadable.forEach { unreadableInk.add(it.strokes) }
                inkStatus = InkWords.unreadableMessage(unreadable, words.size, lineCount)
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            inkStatus = e.message ?: "Handwriting failed. Try again."
            return false
        }
    }

    /** Removes exactly these strokes, keeping the preserved marker aligned with the remaining list. */
    private fun clearExactStrokes(strokes: List<InkStroke>) {
        if (strokes.isEmpty()) return
        val doomed = strokes.toSet()
        // Counted before removal so the marker drops by the removed strokes below it, e.g. marker
        // 5, removing strokes at indexes 1 and 6 gives 4.
        val belowMarker = inkStrokes.take(inkPreservedCount).count { it in doomed }
        // Iterates over a copy because removing from the live state list while iterating it would
        // fail.
        inkStrokes.toList().forEach {
            if (it in doomed) inkStrokes.remove(it)
        }
        inkPreservedCount = (inkPreservedCount - belowMarker).coerceAtLeast(0)
        inkBoundsDirty = true
        // Nothing left past the marker means the batch has ended.
        if (inkStrokes.size <= inkPreservedCount) inkBatchActive = false
    }

    fun convertAllInkToText() {
        // Strokes since the monitor started, or on an AI page the ink past the
        // preserved strokes; with nothing pending, all ink on the canvas.
        val isAiPage = writingMode?.ai == true
        val inkWatched = monitorStartCount >= 0
        val pending = when {
            inkWatched -> inkStrokes.drop(monitorStartCount)
            isAiPage -> inkStrokes.drop(inkPreservedCount)
            else -> emptyList()
        }
        // With nothing pending, convert all ink on the canvas instead.
        val batch = pending.ifEmpty { inkStrokes.toList() }
        if (batch.isEmpty()) {
            inkStatus = "Write something first, then tap Lasso."
            return
        }
        disarmInkMonitor()
        unreadableInk.clear()
        val bounds = InkWords.bounds(batch)
        // Reuse the active handwriting box when the ink sits near it; otherwise add one below the ink.
        val field = activeHandwritingBoxId
            ?.let { id -> boxes.firstOrNull { it.id == id } }
            ?.takeIf { it.embed == null && isNearBox(it, bounds[0], bounds[1]) }
        val created = field == null
        val boxId = field?.id ?: addBox(
            x = bounds[0].coerceAtLeast(0f),
            y = bounds[3] + 24f,
            w = PageLayout.CONTENT_WIDTH,
            h = 64f,
        )
        beginHandwriting(boxId)

        inkPipelineJob = viewModelScope.launch {
            inkRunning = true
            try {
                val recognised = processInk(batch)
                // A box added only for this ink goes away again when nothing was recognised.
                if (!recognised && created) removeBox(boxId)
            } finally {
                // The running flag clears even when the job is cancelled or throws.
                inkRunning = false
            }
        }
    }

    private fun insertInkText(text: String) {
        pushUndo(coalesce = true)
        val boxId = activeHandwritingBoxId ?: return
        val index = boxes.indexOfFirst { it.id == boxId }
        if (index < 0) return

        val box = boxes[index]
        val spans = box.spans.toMutableList()
        if (spans.isEmpty()) {
            spans.add(TextSpan(text = text))
        } else {
            // Append to the trailing span, separated by a space when it doesn't end in whitespace.
            val last = spans.removeAt(spans.lastIndex)
            // E.g. "Hi" plus "there" gives "Hi there", while "Hi " or an empty span gets no added
            // space.
            val needsBreak = last.text.isNotEmpty() && !last.text.last().isWhitespace()
            spans.add(last.copy(text = last.text + (if (needsBreak) " " else "") + text))
        }

        boxes[index] = box.copy(spans = spans)
        // The caret goes to the end of all span text joined, e.g. spans "Hi " and "there" put it
        // at 8.
        focusedBoxSelection =
            TextFieldValue(
                boxes[index].spans.toAnnotatedString(),
                TextRange(boxes[index].spans.joinToString("") { it.text }.length),
            )
        userHasEdited = true
        pendingBoxIds += boxId
        saveNow()
    }

    override fun onCleared() {
        // Compare before cancelling anything, and only once the page has loaded, so an unloaded
        // page is never written back over what is stored.
        val dirty = loaded && autosaveKey() != baselineKey
        val inkJob = inkPipelineJob
        inkJob?.cancel()
        // Runs on the app scope, which outlives this view model.
        appScope.launch { cancelPipelineAndShutDown(inkJob) }

        if (dirty) {
            // Snapshot the title, content and plain text now so the save on the app scope never
            // reads this view model after it is cleared.
            val t = title
            val b = CanvasBox.serialize(boxes.toList(), connectors.toList(), inkStrokes.toList())
            val s = boxes.joinToString("\n") { it.spans.toPlainText() }
            appScope.launch {
                // A failed save is dropped without a report, since no editor is left to show it.
                runCatching { repo.savePage(pageId, t, b, s) }
            }
        }
    }

    // Compact fingerprint of the editable page state.
    private fun autosaveKey(
        title: String?,
        boxes: List<CanvasBox>,
        connectors: List<CanvasConnector>,
        strokes: List<InkStroke> = emptyList(),
    ): String {
        /**
         * Equal inputs always give the same key, but the 32-bit hash means two different page
         * states can share a key.
         */
        return buildString {
            // A null title is written as "null".
            append(title).append('\n')
            // Only span text enters the key, so changes to other span fields do not alter it.
            append(boxes.joinToString("\n") { b -> b.spans.joinToString("|") { it.text } })
                .append('\n')
            append(boxes.joinToString("\n") { "${it.x},${it.y},${it.width},${it.height}" })
                .append('\n')
            append(
                connectors.joinToString("\n") {
                    "${it.id}:${it.fromBoxId}:${it.toBoxId}:${it.colorHex ?: "-"}"
                }
            ).append('\n')
            append(
                strokes.joinToString("\n") {
                    // Only point count and end points are kept, so moving interior points with the
                    // same count and ends leaves the key unchanged; an empty stroke gives "null".
                    val first = it.points.firstOrNull()
                    val last = it.points.lastOrNull()
                    "${it.points.size}:${first?.x},${first?.y}:${last?.x},${last?.y}:" +
                        "${it.colorHex ?: "-"}:${it.widthDp}"
                }
            )
        }.hashCode().toString()
    }

    /**
     * The text recorded as seen after a quiet pass: the paragraphs deferred to a later pass are
     * left out, so the next pass still finds them changed.
     */
    private fun enhanceBoxQuietlySeen(later: Set<String>, text: String): String =
        if (later.isEmpty()) text
        else text.split('\n').filterNot { it.trim() in later }.joinToString("\n")

    /** Answers one chat question from the note and the last 8 chat messages. */
    private suspend fun askChat(text: String): String {
        val snapshot = currentNoteText()
        // Fewer than 8 messages are all kept; with none, the history section stays in the prompt
        // but empty.
        val history = _chatMessages.value
            .takeLast(8)
            .joinToString("\n") { (if (it.fromUser) "Student" else "Assistant") + ": " + it.text }
        val system = chatSystem(snapshot) +
            "\nThe student's page note:\n$snapshot\nConversation so far:\n$history"
        return aiProvider.elevate(text, system).getOrThrow()
    }

    /** Waits for the cancelled ink job to finish, then shuts the recognizer down. */
    private suspend fun cancelPipelineAndShutDown(job: Job?) {
        job?.cancelAndJoin()
        recognizer.close()
    }

    companion object {
        private const val QUIET_PARAGRAPHS_PER_PASS = 6
        private const val QUIET_MIN_WORDS = 5
        private const val CANVAS_TAP_WINDOW_MS = 300L
        private const val CANVAS_TAP_SLOP_PX = 24.0f
        private const val INK_REUSE_MARGIN_PX = 180.0f

        val PEN_WIDTHS: List<Float> = listOf(2.0f, 4.0f, 8.0f)

        const val HIGHLIGHTER_WIDTH_DP = 22.0f

        val INK_COLORS: List<String> = listOf(
            "#FF172638",
            "#FF1457DF",
            "#FF8E2C2C",
            "#FF2E6B4F",
            "#FFB8860B",
        )

        private const val AUTO_ELEVATE_DEBOUNCE_MS = 2500L
        private const val ELEVATE_IDLE_MS = 5000L
        private const val HISTORY_LIMIT = 60
        private const val MINI_SPRITE_PX = 64.0f
        private const val MIN_BOX_PX = 64.0f
        private const val ERASER_RADIUS_PX = 14.0f

        /**
         * Matches any whitespace run, so "a  b\n c" splits into three words.
         */
        private val WHITESPACE = Regex("\\s+")

        // Matches [[Page Title]] wiki links.
        private val WIKI_LINK = Regex("\\[\\[([^\\]]+)\\]\\]")

        /**
         * Confines answers to the note and the user's materials, and asks the model to say so when
         * neither covers the question.
         */
        private const val CHAT_TASK = "You are a calm, precise study assistant working on this page's note. Answer the student's latest question from the note and YOUR MATERIALS only; if the answer isn't covered by either, say so plainly and suggest where they could look. Keep answers short and conversational, and never invent facts."

        /**
         * pageId is fixed for the instance, so showing a different page needs a new view model
         * from this factory.
         */
        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                EditorViewModel(
                    repo = app.repository,
                    settingsRepository = app.settings,
                    memory = app.memory,
                    pageId = pageId,
                    appScope = app.applicationScope,
                    pen = app.pen,
                    entitlements = app.entitlements,
                    aiProvider = app.aiProvider,
                )
            }
        }
    }
}

/**
 * Runs one AI call for [vm]; a call that answers marks the current AI action as answered, so
 * [EditorViewModel.aiAction] keeps it spent.
 */
internal suspend fun observeAiCall(
    entitlements: Entitlements,
    vm: EditorViewModel,
    size: Long,
    call: suspend () -> Result<String>,
): Result<String> {
    val result = call()
    if (result.isSuccess) vm.aiAnswered = true
    return result
}

/** Every page title, for auto-linking. */
internal suspend fun autoLinkTitles(vm: EditorViewModel): List<String> = vm.repo.getAllPageTitles()
