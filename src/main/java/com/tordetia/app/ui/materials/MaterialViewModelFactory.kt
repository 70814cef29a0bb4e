package com.tordetia.app.ui.materials

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.tordetia.app.TordetiaApp
import kotlin.reflect.KClass

/**
 * The requested modelClass is ignored, so asking this factory for any other ViewModel type fails
 * with a ClassCastException wherever the result is used.
 */
class MaterialViewModelFactory(private val app: TordetiaApp, private val documentId: String) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
        MaterialViewModel(app, documentId) as T
}
