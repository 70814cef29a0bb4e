/*
 * Supplies ViewModelProvider with an editor view model tied to one page id, passing in the
 * application's repository, settings, AI provider, memory, scope, pen helper and entitlements.
 */
package com.tordetia.app.ui.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.tordetia.app.TordetiaApp
import kotlin.reflect.KClass

// Builds an EditorViewModel for one page from the TordetiaApp's dependencies.
class EditorViewModelFactory(
    private val app: TordetiaApp,
    private val pageId: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // modelClass is not checked, so every request yields an EditorViewModel cast to T.
        @Suppress("UNCHECKED_CAST")
        return EditorViewModel(
            repo = app.repository,
            settingsRepository = app.settings,
            aiProvider = app.aiProvider,
            memory = app.memory,
            pageId = pageId,
            appScope = app.applicationScope,
            pen = app.pen,
            entitlements = app.entitlements
        ) as T
    }
}
