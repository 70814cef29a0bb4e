package com.tordetia.app.ui.editor

import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.EnhanceStyle
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.toPlainText
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Applies page emissions to the editor. The first non-null page fills the model, and later pages
 * go through adoptExternalSave.
 */
internal class EditorViewModelPageCollector(private val model: EditorViewModel) : FlowCollector<Page?> {
    override suspend fun emit(value: Page?) {
        // A null page is skipped and leaves loaded false.
        val page = value ?: return
        if (model.loaded) {
            // Once loaded, only adopt a page whose body or title differs from what was last synced.
            if (page.body != model.lastSyncedBody || page.title != model.lastSyncedTitle) {
                model.adoptExternalSave(page)
            }
            return
        }
        // If the user edited before the first page arrived, their canvas is kept and only modes
        // and baseline come from the page.
        if (!model.userHasEdited) {
            model.title = page.title
            model.boxes.clear()
            model.connectors.clear()
            model.inkStrokes.clear()
            val content = CanvasBox.deserializeContent(page.body)
            model.boxes.addAll(content.boxes)
            model.connectors.addAll(content.connectors)
            model.inkStrokes.addAll(content.strokes)
            // Strokes were replaced, so cached ink bounds must be recomputed.
            model.inkBoundsDirty = true
        }
        val aiSettings = model.settingsRepository.settings.first()
        val settingsDefault = model.settingsRepository.lastWritingMode.first()
        // The page's stored mode, the last used mode, auto-elevation, recognizer language support,
        // pen availability (assumed when there is no pen helper) and the presence of ink all feed
        // the resolved writing mode.
        val resolved = WritingMode.resolve(
            page.writingMode,
            settingsDefault,
            aiSettings.autoElevate,
            model.recognizer.isLanguageSupported,
            model.pen?.resolve() ?: true,
            model.inkStrokes.isNotEmpty()
        )
        model.inkPreservedCount = model.inkStrokes.size
        model.writingMode = resolved
        model.enhanceStyle = EnhanceStyle.resolve(page.enhanceMode, model.settingsRepository.lastEnhanceMode.first())
        model.aiApplyMode = AiApplyMode.resolve(page.aiApplyMode, model.settingsRepository.lastAiApplyMode.first())
        // Seed the per-box elevated-text map from the loaded boxes.
        for (b in model.boxes) {
            model.elevatedBoxText[b.id] = b.spans.toPlainText()
        }
        // If the page has no stored writing mode yet, write the resolved one back.
        if (WritingMode.fromStorage(page.writingMode) == null) {
            // Runs on appScope so the write outlives this collector; a failure is swallowed and
            // the mode stays unstored.
            model.appScope.launch {
                runCatching { model.repo.setPageWritingMode(model.pageId, resolved.name) }
            }
        }
        model.loaded = true
        // Baseline for change tracking: the loaded page becomes the clean state.
        model.lastSyncedBody = page.body
        model.lastSyncedTitle = page.title
        // Taken after every field is set, so autosave sees no change until an edit. Skipped when
        // the user edited before load, so those edits still count as unsaved.
        if (!model.userHasEdited) {
            model.baselineKey = model.autosaveKey()
        }
    }
}
