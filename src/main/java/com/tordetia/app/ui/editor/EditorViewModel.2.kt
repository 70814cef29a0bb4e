package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State and actions for one open page.
 */
class EditorViewModel(
    private val repo: NoteRepository,
    private val settingsRepository: SettingsRepository,
    ai: AiProvider,
    private val memoryRepository: MemoryRepository,
    pageId: String,
    appScope: CoroutineScope,
    private val pen: PenAvailability?,
    private val entitlements: Entitlements?,
) : ViewModel() {
    internal val pageId = pageId

    internal val appScope = appScope

    /**
     * Wraps the injected provider. With no entitlements each call goes straight through; otherwise
     * it runs inside observeAiCall, sized by the PNG byte count for ink and by the user message's
     * character count for chat.
     */
    internal val aiProvider: AiProvider =
        object : AiProvider {
            override val id: String = ai.id

            override suspend fun transcribeInk(imagePngBytes: ByteArray): String =
                if (entitlements == null) {
                    ai.transcribeInk(imagePngBytes)
                } else {
                    observeAiCall(entitlements, this@EditorViewModel, imagePngBytes.size.toLong()) {
                        ai.transcribeInk(imagePngBytes)
                    }
                }

            override suspend fun conversation(
                notes: List<NotePage>,
                messages: List<com.tordetia.app.ai.ChatMessage>,
                userMessage: String,
                onDelta: (String) -> Unit,
                onToolCall: ((String) -> Unit)?,
            ): String =
                if (entitlements == null) {
                    ai.conversation(notes, messages, userMessage, onDelta, onToolCall)
                } else {
                    observeAiCall(entitlements, this@EditorViewModel, userMessage.length.toLong()) {
                        ai.conversation(notes, messages, userMessage, onDelta, onToolCall)
                    }
                }
        }

    /**
     * Shared eagerly so the page row is fetched as soon as the view model exists; null means no
     * row has arrived yet.
     */
    val page =
        repo
            .observePage(pageId)
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                null,
            )

    /**
     * With no pen source, pen input counts as available.
     */
    private val penAvailable: StateFlow<Boolean> =
        pen?.available ?: MutableStateFlow(true)

    /**
     * Tag names are re-read on every page emission, not on tag changes alone; a null page gives an
     * empty list.
     */
    private val pageTags: StateFlow<List<String>> =
        page
            .map { p ->
                val id = p?.id
                if (id == null) {
                    emptyList()
                } else {
                    repo.getTagNamesForPage(id)
                }
            }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * WhileSubscribed(5_000) keeps the query alive for five seconds after the last collector
     * leaves, so a brief UI teardown does not restart it.
     */
    private val backlinks: StateFlow<List<Page>> =
        repo
            .observeBacklinks(pageId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null section ids are dropped and repeats filtered, so the section query restarts only when
     * the id really changes; flatMapLatest cancels the previous one.
     */
    private val pagesInSection: StateFlow<List<Page>> =
        page
            .map { it?.sectionId }
            .filterNotNull()
            .distinctUntilChanged()
            .flatMapLatest { sectionId -> repo.observePagesInSection(sectionId) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val section: StateFlow<Section?> =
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
    private val notebook: StateFlow<Notebook?> =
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

    private var title by mutableStateOf("")

    internal val boxes = mutableStateListOf<CanvasBox>()

    internal val connectors = mutableStateListOf<CanvasConnector>()

    internal val inkStrokes = mutableStateListOf<InkStroke>()

    private var focusedBoxId by mutableStateOf<String?>(null)

    private var selectedConnectorId by mutableStateOf<String?>(null)

    internal var connectSourceBoxId by mutableStateOf<String?>(null)

    private var connectorPreview by mutableStateOf<ConnectorPreview?>(null)

    // Live alignment feedback while dragging.
    private var alignGuides by mutableStateOf<AlignGuides?>(null)

    // Camera transform for the canvas.
    private val camera = mutableStateOf(CanvasCamera())

    // Set when the cached ink bounds need recomputing.
    internal var inkBoundsDirty = true

    // Erase tool: true while erasing, false while drawing.
    private var eraserMode by mutableStateOf(false)

    // Eraser position shown while erasing.
    private var eraserCursor by mutableStateOf<Offset?>(null)

    // Feedback shown while a box is dragged.
    private var boxDragGuide by mutableStateOf<BoxDragGuide?>(null)

    private var focusedBoxSelection by mutableStateOf(TextFieldValue(""))

    // true = render the Markdown preview.
    private var markdownPreview by mutableStateOf(false)

    /**
     * The stacks are not observable state; canUndo and canRedo mirror them for the UI.
     */
    private val undoStack = ArrayDeque<EditSnapshot>()

    private val redoStack = ArrayDeque<EditSnapshot>()

    private var canUndo by mutableStateOf(false)

    private var canRedo by mutableStateOf(false)

    // Format-bar requests (bold, italic, heading, lists) for the body editor to apply.
    private val _formatRequests = MutableSharedFlow<FormatRequest>(extraBufferCapacity = 64)

    /**
     * Replay is 0, so a request emitted while nothing collects is lost; the buffer only lets emits
     * to a slow collector proceed without suspending.
     */
    val formatRequests: SharedFlow<FormatRequest> = _formatRequests.asSharedFlow()

    // Emits the page id to navigate to.
    private val navigationEvents = Channel<String>(Channel.BUFFERED)

    /**
     * Channel-backed, so each id reaches one collector only and is held until one collects, unlike
     * the shared format flow.
     */
    val navigateToPage: Flow<String> = navigationEvents.receiveAsFlow()

    /** One-shot user messages. */
    private val messages = Channel<String>(Channel.BUFFERED)

    val messageEvents: Flow<String> = messages.receiveAsFlow()

    /** False until the page has been loaded; autosave waits for it. */
    internal var loaded by mutableStateOf(false)

    /** The running autosave job. */
    private var autosaveJob: Job? = null

    /** Box ids with unsaved text. */
    private val pendingBoxIds = LinkedHashSet<String>()

    /** Last text committed to each elevated box. */
    internal val elevatedBoxText = mutableMapOf<String, String>()

    /** Non-blank titles of all pages. Loaded once. */
    private val pageTitles = mutableStateListOf<String>()

    /** Freeform writing mode; null when none is active. */
    private var writingMode by mutableStateOf<WritingMode?>(null)

    /** Whether finger input draws. */
    private var fingerDraw by mutableStateOf(false)

    /** AI handwriting style for Enhance; null until one is picked. */
    private var enhanceStyle by mutableStateOf<HandwritingAnnotation.HandwritingStyleName?>(null)

    // Revision counter observed together with the note text.
    private var enhanceRevision by mutableStateOf(0)

    /** Where the next Enhance result is applied; null until chosen. */
    internal var aiApplyMode by mutableStateOf<AiApplyMode?>(null)

    /** AI box suggestions, kept apart from [boxes] until accepted. Keyed by id. */
    internal val pendingBoxSuggestions = mutableStateMapOf<String, BoxSuggestion>()

    /** Position of the last canvas tap. */
    private var lastCanvasTap = Offset.Zero

    /** The structured document box's id; null when there is none. */
    private var documentBoxId by mutableStateOf<String?>(null)

    /** Typing style applied to the document. */
    private var docTypingStyle by mutableStateOf<TypingStyle?>(null)

    init {
        // Runs in appScope, so loading can outlive this view model. A failed read leaves the list
        // empty; blank titles are dropped.
        appScope.launch {
            val ti = runCatching { repo.getAllPageTitles() }.getOrDefault(emptyList())
            ti.filter { it.isNotBlank() }.forEach { title -> pageTitles.add(title) }
        }

        // Keep the title and canvas in step with the stored page.
        viewModelScope.launch {
            page.collect { p ->
                if (p == null) {
                    // No page row yet.
                    return@collect
                }
                // Writes the title only when it differs, to avoid a state write when nothing
                // changed.
                p.title?.let { if (title != it) title = it }
                loadSheet(p)
            }
        }

        // First suspends until loaded turns true, so nothing is saved before the page content is
        // in place.
        autosaveJob =
            viewModelScope.launch {
                // Wait for the page to load before autosaving.
                snapshotFlow { loaded }.first { it }
                // collectLatest cancels an autosave still running when the key changes again;
                // loaded is checked again because it can change after the first wait.
                snapshotFlow { autosaveKey() }.collectLatest {
                    // Don't autosave while switching modes.
                    if (loaded && !isSwitchingMode) autoSave()
                }
            }

        viewModelScope.launch {
            // Pairing the text with enhanceRevision lets a revision bump force a refresh even when
            // the text is unchanged. collectLatest keeps only the newest change.
            snapshotFlow { currentNoteText() to enhanceRevision }.collectLatest {
                if (streamScreenshot == null) return@collectLatest

                // Request a screenshot refresh when the note text or revision changes.
                screenshotService.requestUpdate()
            }
        }
    }

    /** Colors offered for box borders. */
    private val boxBorderChoices =
        listOf(
            "#000000",
            "#FF0000",
            "#FF6600",
            "#FFD700",
            "#008000",
            "#0000FF",
            "#4B0082",
            "#800080",
            "#CCCCCC",
        )

    /** Which filled box is showing its semi-open overlay, if any. */
    private var semiOpenBoxId by mutableStateOf<String?>(null)

    /** Anchor of the current drag. */
    private var dragAnchor = Offset.Zero

    private val _autoLinkState =
        kotlinx.coroutines.flow.MutableStateFlow<AutoLinkState>(
            AutoLinkState.Idle,
        )
    /**
     * Starts Idle.
     */
    val autoLinkState: StateFlow<AutoLinkState> = _autoLinkState.asStateFlow()

    private var followUpBusy by mutableStateOf<String?>(null)

    private var followUpProgress by mutableStateOf<String?>(null)

    private var studyReport by mutableStateOf<String?>(null)

    private var followUpStopping by mutableStateOf(false)

    /**
     * Exposed internally so other code in the module can update the chat list; the UI reads
     * chatMessages.
     */
    internal val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    private var chatBusy by mutableStateOf(false)

    internal val recognizer = HandwritingRecognizer()

    private var inkRunning by mutableStateOf(false)

    private var inkStatus by mutableStateOf<String?>(null)

    private var activeHandwritingBoxId by mutableStateOf<String?>(null)

    private var monitorStartCount = -1

    private val unreadableInk = mutableStateListOf<List<InkStroke>>()

    private var inkTool by mutableStateOf(InkTool.PEN)

    private var inkColorHex by mutableStateOf<String?>(null)

    /**
     * Defaults to the second pen width, so PEN_WIDTHS needs at least two entries.
     */
    private var inkWidthDp by mutableStateOf(PEN_WIDTHS[1])
}
