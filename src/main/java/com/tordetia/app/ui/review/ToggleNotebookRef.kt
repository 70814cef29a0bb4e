package com.tordetia.app.ui.review

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument callable; the string goes straight to toggleNotebook on the cast receiver.
 */
private class ToggleNotebookRef(r: Any?) : FunctionReferenceImpl(1, r, FlashcardsViewModel::class.java, "toggleNotebook", "toggleNotebook(Ljava/lang/String;)V", 0), Function1<String,Unit> { override fun invoke(p1: String) { (receiver as FlashcardsViewModel).toggleNotebook(p1) } }
