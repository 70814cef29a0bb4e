package com.tordetia.app.ui.review

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable forwarding to generate; a receiver that is not a FlashcardsViewModel
 * throws.
 */
private class GenerateRef(r: Any?) : FunctionReferenceImpl(0, r, FlashcardsViewModel::class.java, "generate", "generate()V", 0), Function0<Unit> { override fun invoke() = (receiver as FlashcardsViewModel).generate() }
