package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.memory.MemoryRepository
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.AppSettings
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.platform.PenAvailability
import com.tordetia.app.util.AlignGuides
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.ConnectorPreview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

@OptIn(ExperimentalCoroutinesApi::class)
class EditorViewModel(
    private val repository: NoteRepository,
    private val settingsRepository: SettingsRepository,
    private val provider: AiProvider,
    private val memoryRepository: MemoryRepository,
    private val pageId: String,
    private val scope: CoroutineScope,
    private val penAvailability: PenAvailability? = null,
    /** Gate for the AI actions run through [aiAction]; null means ungated. */
    private val entitlements: Entitlements? = null,
) : ViewModel() {

    /** Set once an AI action has answered; checked by [aiAction] after its block. */
    @Volatile private var aiAnswered = false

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
            if (!aiAnswered) withContext(NonCancellable) { gate.cancelAiAction() }
        }
        return true
    }

    /**
     * Eagerly starts collecting at once; null until the first emission.
     */
    val page: StateFlow<Page?> = repository.page(pageId).stateIn(scope, SharingStarted.Eagerly, null)
    /**
     * Without an availability source the value is a one-time check that never updates.
     */
    val penAvailable: StateFlow<Boolean> = penAvailability?.available?.stateIn(
        scope, SharingStarted.Eagerly, PenAvailability.isAvailableNow(),
    ) ?: kotlinx.coroutines.flow.MutableStateFlow(PenAvailability.isAvailableNow())
    val pageTags: StateFlow<List<String>> = repository.tagsForPage(pageId)
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    val backlinks: StateFlow<List<Page>> = repository.backlinks(pageId)
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * flatMapLatest drops the old section's pages when the page moves. A null page yields an empty
     * list.
     */
    val pagesInSection: StateFlow<List<Page>> = page
        .flatMapLatest { current ->
            if (current == null) kotlinx.coroutines.flow.flowOf(emptyList())
            else repository.pages(current.sectionId)
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    /** Enclosing section and notebook of the page. */
    val section: StateFlow<Section?> = page
        .flatMapLatest { p ->
            if (p == null) kotlinx.coroutines.flow.flowOf(null) else repository.section(p.sectionId)
        }
        .stateIn(scope, SharingStarted.Eagerly, null)
    val notebook: StateFlow<Notebook?> = section
        .flatMapLatest { s ->
            if (s == null) kotlinx.coroutines.flow.flowOf(null) else repository.notebook(s.notebookId)
        }
        .stateIn(scope, SharingStarted.Eagerly, null)
    val settings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(scope, SharingStarted.Eagerly, AppSettings())

    var title by mutableStateOf("")
        internal set

    /** All canvas boxes of the page. */
    val boxes = mutableStateListOf<CanvasBox>()

    /** Connector arrows between boxes. */
    val connectors = mutableStateListOf<CanvasConnector>()

    /** Freehand pen strokes in world space. */
    val inkStrokes = mutableStateListOf<InkStroke>()

    /** Focused box, or null. */
    var focusedBoxId by mutableStateOf<String?>(null)

    /** Selected connector, or null. */
    var selectedConnectorId by mutableStateOf<String?>(null)

    /** Box armed as the source of a new connector, or null when connect mode is off. */
    var connectSourceBoxId by mutableStateOf<String?>(null)

    /** Rubber-band preview while a connector drag is in flight; cleared when it ends. */
    var connectorPreview by mutableStateOf<ConnectorPreview?>(null)
        private set

    /** Alignment guides shown during a drag, or null. */
    var alignGuides by mutableStateOf<AlignGuides?>(null)
        private set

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
    val camera = mutableStateOf(CanvasCamera())

    /** Viewport width in px, reported by the canvas layout. 0 until the first layout pass. */
    var viewportWidth = 0f

    /** Set once the camera has been auto-fitted to the page width. */
    private var cameraFitted = false

    /** Cached ink bounds as [minX, minY, maxX, maxY], or null without ink. */
    private var inkBoundsCache: FloatArray? = null

    /** True when [inkBoundsCache] must be recomputed. */
    private var inkBoundsDirty = true

    private var userHasEdited = false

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
        val newScale = (c.scale * factor).coerceIn(0.05f, 8f)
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
        val scale = (vw / 840f).coerceIn(0.05f, 8f)
        // Without clamping, 840 * scale equals vw and the x offset is 0. Example: vw 10000 would
        // give about 11.9, clamped to 8, so offsetX = (10000 - 6720) / 2 = 1640.
        setCamera(CanvasCamera((vw - 840f * scale) / 2f, 24f, scale))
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
        val scale = (viewportW / 840f).coerceIn(0.05f, 8f)
        camera.value = CanvasCamera((viewportW - 840f * scale) / 2f, 24f, scale)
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

    var eraserMode by mutableStateOf(false)
        internal set

}
