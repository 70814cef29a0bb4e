package com.tordetia.app.ui.materials

import com.tordetia.app.data.memory.MaterialsRepository

/** One question/answer exchange with its sources and state. */
data class Exchange(
    val question: String,
    val answer: String = "",
    val sources: List<MaterialsRepository.Source> = emptyList(),
    val covered: Boolean = true,
    val error: String? = null,
    val pending: Boolean = true,
)
