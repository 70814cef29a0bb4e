package com.tordetia.app.ui.materials

/** Which question/card generation a running job is for. */
enum class MaterialRun { QUESTIONS, CARDS }
