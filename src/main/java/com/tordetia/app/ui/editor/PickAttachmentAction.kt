package com.tordetia.app.ui.editor

import androidx.compose.material3.SnackbarHostState
import com.tordetia.app.data.AttachmentStore
import com.tordetia.app.platform.FileDialogs

internal class PickAttachmentAction(
    private val pageId: String,
    private val viewModel: EditorViewModel,
    private val snackbarHostState: SnackbarHostState,
) {

    /** Pick a file, copy it into the page's attachments and embed it; a failed copy shows a snackbar. */
    suspend fun attachFile() {
        val source = FileDialogs.open("Attach a file or image")
            ?: return
        val attachment = AttachmentStore.copy(source, pageId)
        if (attachment != null) {
            viewModel.addEmbedBox(attachment)
        } else {
            // This suspends until the snackbar is dismissed, so attachFile returns only after
            // that.
            snackbarHostState.showSnackbar("Couldn't attach that file \u2014 try another.")
        }
    }
}
