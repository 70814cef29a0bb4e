package com.tordetia.app.ui.settings

import com.tordetia.app.platform.Browser

/** Opens [url] in the reader's browser; false if nothing could be opened. */
private suspend fun openPlanUrl(url: String): Boolean = Browser.open(url)
