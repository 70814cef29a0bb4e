package com.tordetia.app.data.sync

/** The production clock, as a reference to `System.currentTimeMillis`. */
internal val nowMillis: () -> Long = System::currentTimeMillis
