package com.tordetia.app.ui.settings

/** The legal documents, read from bundled resources. */
enum class LegalDoc(val title: String, private val resource: String) {
    /**
     * The class loader resolves these paths from the classpath root, so they take no leading
     * slash.
     */
    PRIVACY("Privacy policy", "legal/privacy-policy.md"),
    TERMS("Terms of use", "legal/terms.md");

    /** The document's markdown, or a note pointing to the website if it can't load. */
    fun text(): String =
        LegalDoc::class.java.classLoader.getResourceAsStream(resource)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: "This document couldn't be loaded. It is also at www.app-docs.example."
}
