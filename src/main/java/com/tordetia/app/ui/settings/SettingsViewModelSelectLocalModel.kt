package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmManager

/** Stores the selected on-device model. */
internal suspend fun SettingsViewModel.selectLocalModel(mgr: LlmManager, id: String) {
    // The id is passed on as given, with no checks here.
    mgr.storeSelectModel(id)
}
