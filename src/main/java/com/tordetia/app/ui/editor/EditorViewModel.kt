package com.tordetia.app.ui.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tordetia.app.TordetiaApp
import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.FormatRequest
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.memory.MemoryRepository
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.AppSettings
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.ink.HandwritingRecognizer
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.platform.PenAvailability
import com.tordetia.app.util.CanvasCamera
import java.util.LinkedHashSet
import kotlin.collections.ArrayDeque
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

/** Editor state for a single page: its canvas boxes, connectors, ink, tags and backlinks. */
@OptIn(kotlinx.coroutines.FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class EditorViewModel(
    internal val repo: NoteRepository,
    internal val settingsRepository: SettingsRepository,
    private val memoryRepository: MemoryRepository,
    internal val pageId: String,
    internal val appScope: CoroutineScope,
    internal val pen: PenAvailability?,
    private val entitlements: Entitlements?,
    aiProvider: AiProvider,
) : ViewModel() {
    /**
     * Volatile so a write from one thread is seen by reads on another.
     */
    @Volatile
    internal var aiAnswered: Boolean = false
    internal val aiProvider: AiProvider = aiProvider

    /**
     * Starts as null until the repository emits. WhileSubscribed(5_000) keeps the query alive for
     * five seconds after the last collector leaves, so a brief resubscribe does not restart it.
     */
    val page: StateFlow<Page?> =
        repo.observePage(pageId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Whether a pen is currently available. */
    val penAvailable: StateFlow<Boolean> =
        (pen?.available ?: flowOf(false)).stateIn(viewModelScope, SharingStarted.WhileSubscribed(), false)

    /** The current page's tags. */
    val pageTags: StateFlow<List<String>> =
        repo.observeTagsForPage(pageId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Pages that link to this one. */
    val backlinks: StateFlow<List<Page>> =
        repo.observeBacklinks(page.filterNotNull()).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The pages in this page's section; empty until the page resolves. */
    val pagesInSection: StateFlow<List<Page>> =
        page.flatMapLatest { p ->
            if (p == null) flowOf(emptyList()) else repo.observePagesInSection(p.sectionId)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** This page's section and notebook. */
    private val section: StateFlow<Section?> =
        page.flatMapLatest { p -> if (p == null) kotlinx.coroutines.flow.flowOf(null) else repo.observeSection(p.sectionId) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Chained off section, so it stays null until both the page and its section resolve. A new
     * section id switches to that section's notebook.
     */
    private val notebook: StateFlow<Notebook?> =
        section.flatMapLatest { s -> if (s == null) kotlinx.coroutines.flow.flowOf(null) else repo.observeNotebook(s.notebookId) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // app-wide settings
    private val settings: StateFlow<AppSettings> =
        settingsRepository.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())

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
    var connectorPreview by mutableStateOf<Pair<Offset, Offset>?>(null)
        private set
    var alignGuides by mutableStateOf<List<Float>>(emptyList())
        private set

    val camera: MutableState<CanvasCamera> = mutableStateOf(CanvasCamera())
    private var viewportWidth: Float = 0f
    private var cameraFitted: Boolean = false

    // Cached ink bounds, recomputed when dirty.
    private var inkBoundsCache: FloatArray? = null
    /**
     * Starts true because the cache starts null, so the first read computes bounds.
     */
    internal var inkBoundsDirty: Boolean = true

    var eraserMode by mutableStateOf(false)
        private set
    var eraserCursor by mutableStateOf<Offset?>(null)
        private set
    var boxDragGuide by mutableStateOf<Offset?>(null)
        private set

    /**
     * Plain fields, not snapshot state, because only the view model reads them during a gesture.
     */
    private var movingBoxId: String? = null
    private var moveUndoPushed: Boolean = false
    private var resizeUndoPushed: Boolean = false

    var focusedBoxSelection by mutableStateOf<IntRange?>(null)
        private set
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

    var loaded by mutableStateOf(false)
        private set

    // Autosave bookkeeping
    internal var lastSyncedBody: String? = null
    internal var lastSyncedTitle: String? = null
    internal var baselineKey: AutosaveKey? = null
    internal var userHasEdited: Boolean = false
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

    val pageTitles: SnapshotStateList<String> = mutableStateListOf()

    var writingMode by mutableStateOf(false)
        private set
    internal var inkPreservedCount: Int = 0
    var fingerDraw by mutableStateOf(false)
        private set
    var enhanceStyle by mutableStateOf<String?>(null)
        private set
    var enhanceRevision by mutableStateOf(0)
        private set
    var aiApplyMode by mutableStateOf<String?>(null)
        private set

    /** Pending AI suggestions keyed by box id. */
    val pendingBoxSuggestions: SnapshotStateMap<String, BoxSuggestion> = mutableStateMapOf()

    private var lastCanvasTapAt: Long = 0L
    private var lastCanvasTap: Long = 0L

    var documentBoxId by mutableStateOf<String?>(null)
        private set
    var docTypingStyle by mutableStateOf<String?>(null)
        private set
    /**
     * Shares the ink palette, so adding a colour to INK_COLORS also adds a border choice.
     */
    private val boxBorderChoices: List<String> = INK_COLORS
    var semiOpenBoxId by mutableStateOf<String?>(null)
        private set

    private var dragBoxId: String? = null
    private var dragAnchor: Long = 0L

    /**
     * Setting a value equal to the current state emits nothing.
     */
    private val _autoLinkState: MutableStateFlow<AutoLinkState> = MutableStateFlow(AutoLinkState())
    val autoLinkState: StateFlow<AutoLinkState> = _autoLinkState.asStateFlow()

    // Follow-up / study session
    var followUpBusy by mutableStateOf(false)
        private set
    var followUpProgress by mutableStateOf<String?>(null)
        private set
    var studyReport by mutableStateOf<String?>(null)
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
    private var monitorStartCount: Int = 0

    /** Stroke groups the recognizer could not read. */
    val unreadableInk: SnapshotStateList<List<InkStroke>> = mutableStateListOf()

    // Ink tool settings
    private var activeInkColorHex: String? = null
    var inkTool by mutableStateOf("pen")
        private set
    /**
     * Defaults to the first palette entry, so INK_COLORS must not be empty.
     */
    var inkColorHex by mutableStateOf(INK_COLORS[0])
        private set
    /**
     * Defaults to the thinnest width, 2.0 dp. The highlighter width, 22.0 dp, is not in
     * PEN_WIDTHS.
     */
    var inkWidthDp by mutableStateOf(PEN_WIDTHS[0])
        private set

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
                    repo = app.repo,
                    settingsRepository = app.settingsRepository,
                    memoryRepository = app.memoryRepository,
                    pageId = pageId,
                    appScope = app.appScope,
                    pen = app.pen,
                    entitlements = app.entitlements,
                    aiProvider = app.aiProvider,
                )
            }
        }
    }
}
