package com.tordetia.app.ui.materials

/**
 * Lets MaterialsViewModel.addFiles be passed wherever a () -> Unit is expected.
 */
private class MaterialsScreenAddFiles(private val receiver: MaterialsViewModel) : () -> Unit {
    override fun invoke() {
        receiver.addFiles()
    }
}
