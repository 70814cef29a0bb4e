package com.tordetia.app.ui.materials

import com.tordetia.app.platform.Downloads
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the file at [path] off the main thread and reports whether that worked. */
private suspend fun openFile(path: String, onResult: (Boolean) -> Unit) {
    val ok = withContext(Dispatchers.IO) {
        val f = File(path)
        // Short-circuits, so missing paths and directories never reach Downloads.open.
        f.isFile && Downloads.open(f)
    }
    // Runs back on the caller's context.
    onResult(ok)
}
