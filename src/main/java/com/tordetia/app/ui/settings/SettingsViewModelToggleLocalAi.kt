package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmManager

/** Stores whether the on-device AI is enabled. */
internal suspend fun SettingsViewModel.toggleLocalAi(mgr: LlmManager, on: Boolean) {
    // The flag is passed on unchanged; nothing else happens here.
    mgr.storeSetEnabled(on)
}
