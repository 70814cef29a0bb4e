package com.tordetia.app.ui.materials

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.tordetia.app.data.db.MaterialPart

/**
 * Callbacks are remembered per viewModel and part, so recomposition reuses them until either
 * changes. Selection and reading match part.orderIndex, not the list index, and a null reading
 * highlights no row.
 */
class PartsPanelItem(private val items: List<MaterialPart>, private val viewModel: MaterialViewModel, private val slides: Boolean) : @Composable (LazyItemScope.(Int) -> Unit) { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val part = items[index]; val toggle = remember(viewModel, part) { val model = viewModel; val target = part; { model.toggle(target) } }; val onRead = remember(viewModel, part) { val model = viewModel; val target = part; { model.read(target.orderIndex) } }; PartRow(part = part, selected = viewModel.selected.contains(part.orderIndex), reading = viewModel.reading != null && viewModel.reading == part.orderIndex, slides = slides, onToggleSelect = toggle, onRead = onRead) } }
