/*
 * Supplies a ViewModelProvider factory that builds a SettingsViewModel from components held by the
 * given TordetiaApp.
 */
package com.tordetia.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.tordetia.app.TordetiaApp

import kotlin.reflect.KClass

/** Builds [SettingsViewModel] from the app's components. */
class SettingsViewModelFactory(private val app: TordetiaApp) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and extras and always returns a SettingsViewModel, so the cast to
     * T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // Components are read from app on each call, and app itself is also passed in.
        return SettingsViewModel(
            app.settings,
            app.profile,
            app.auth,
            app.entitlement,
            app,
            app.repository,
            app.llm,
        ) as T
    }
}
