package com.tordetia.app.ui.review

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument callable; invoke throws ClassCastException unless the receiver is a
 * FlashcardsViewModel.
 */
private class RefreshScopeRef(r: Any?) : FunctionReferenceImpl(0, r, FlashcardsViewModel::class.java, "refreshScope", "refreshScope()V", 0), Function0<Unit> { override fun invoke() = (receiver as FlashcardsViewModel).refreshScope() }
